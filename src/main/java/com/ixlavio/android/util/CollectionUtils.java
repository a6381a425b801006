package com.ixlavio.android.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    /**
     * Copies start (inclusive) to end (exclusive), clamped to the list: five items with start -2
     * and end 10 give all five. A null or empty list, or start > end, returns null rather than an
     * empty list.
     */
    public static <T> List<T> subList(List<T> list, int start, int end) {
        List<T> ret = null;

        if (list == null || start > end || list.size() <= 0) {
            return ret;
        }

        int startPos = Math.max(start, 0);
        int endPos = Math.min(end, list.size());

        int size = Math.max(endPos - startPos + 1, 0);
        ret = new ArrayList<T>(size);

        for (int i=startPos; i<endPos; i++) {
            ret.add(list.get(i));
        }

        return ret;
    }

    /**
     * Transforms an input into a result.
     *
     * @param S The argument type of the transformer
     * @param T The result type of the transformer
     *
     */
    public static interface Transformer2<S,T> {
        T apply(S input);
    }


    public static interface BiPredicate<T,S> {
        boolean test(S argument, T item);
    }

    /**
     * Filter the collection with given Predicate.
     *
     * @param <T>  The type of elements in the source collection
     * @param <S>  The type of the filter argument
     * @param list The source collection
     * @param arg  The filter argument
     * @param p    The predicate
     * @return The collection with filtered elements
     *
     */
    public static <T,S> Collection<T> filter(Collection<T> list, S arg, BiPredicate<T,S> p){
        // The predicate gets the argument first, then the item; the source collection is never
        // changed.
        Collection<T> result = new ArrayList<T>();
        for (T t : list)
            if (p.test(arg, t))
                result.add(t);
        return result;
    }

    /**
     * Items the transformer maps to null are dropped, so the result may be shorter than the input.
     */
    public static <S,T> Collection<T> transform(Collection<S> inCollection, Transformer2<S,T> transformer) {
        Collection<T> result = new ArrayList<T>();
        for (S s : inCollection) {
            T t = transformer.apply(s);
            if (t!=null)
                result.add(t);
        }
        return result;
    }
}
