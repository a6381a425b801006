/*
 * Stand-in for org.jivesoftware.smackx.Form of the modified Smack 3.x XMPP client library the
 * app is written against (no registry serves it).
 */
package org.jivesoftware.smackx;

import java.util.Iterator;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.DataForm;

/**
 * A data form to fill in: built from a received form, or new of a type ("submit", ...).
 */
public class Form {

    public static final String TYPE_FORM = "form";
    public static final String TYPE_SUBMIT = "submit";
    public static final String TYPE_CANCEL = "cancel";
    public static final String TYPE_RESULT = "result";

    private final DataForm dataForm;

    public Form(String type) {
        this.dataForm = new DataForm(type);
    }

    public Form(DataForm dataForm) {
        this.dataForm = dataForm;
    }

    /**
     * The form a packet carries, or null.
     */
    public static Form getFormFrom(Packet packet) {
        PacketExtension extension = packet.getExtension("x", "jabber:x:data");
        return extension instanceof DataForm ? new Form((DataForm) extension) : null;
    }

    public String getType() {
        return dataForm.getType();
    }

    public Iterator<FormField> getFields() {
        return dataForm.getFields();
    }

    public FormField getField(String variable) {
        for (Iterator<FormField> it = dataForm.getFields(); it.hasNext();) {
            FormField field = it.next();
            if (variable.equals(field.getVariable())) {
                return field;
            }
        }
        return null;
    }

    public void addField(FormField field) {
        dataForm.addField(field);
    }

    /**
     * A submit form with the same fields (hidden ones keep their values), to be answered.
     */
    public Form createAnswerForm() {
        if (!TYPE_FORM.equals(getType())) {
            throw new IllegalStateException("Only forms of type \"form\" could be answered");
        }
        Form answer = new Form(TYPE_SUBMIT);
        for (Iterator<FormField> it = getFields(); it.hasNext();) {
            FormField field = it.next();
            if (field.getVariable() != null) {
                FormField newField = new FormField(field.getVariable());
                newField.setType(field.getType());
                answer.addField(newField);
                if (FormField.TYPE_HIDDEN.equals(field.getType())) {
                    for (Iterator<String> values = field.getValues(); values.hasNext();) {
                        newField.addValue(values.next());
                    }
                }
            }
        }
        answer.original = this;
        return answer;
    }

    private Form original = null;

    /**
     * Answers the field with the default value the original form gave it.
     */
    public void setDefaultAnswer(String variable) {
        FormField field = answerField(variable);
        field.resetValues();
        FormField source = original == null ? null : original.getField(variable);
        if (source != null) {
            for (Iterator<String> values = source.getValues(); values.hasNext();) {
                field.addValue(values.next());
            }
        }
    }

    public void setAnswer(String variable, boolean value) {
        FormField field = answerField(variable);
        field.resetValues();
        field.addValue(value ? "1" : "0");
    }

    public void setAnswer(String variable, String value) {
        FormField field = answerField(variable);
        field.resetValues();
        field.addValue(value);
    }

    public DataForm getDataFormToSend() {
        if (TYPE_SUBMIT.equals(getType())) {
            // only answered fields are sent
            DataForm submit = new DataForm(getType());
            for (Iterator<FormField> it = getFields(); it.hasNext();) {
                FormField field = it.next();
                if (field.getValues().hasNext()) {
                    submit.addField(field);
                }
            }
            return submit;
        }
        return dataForm;
    }

    private FormField answerField(String variable) {
        if (!TYPE_SUBMIT.equals(getType())) {
            throw new IllegalStateException("Cannot set an answer if the form is not of type \"submit\"");
        }
        FormField field = getField(variable);
        if (field == null) {
            // a submit form made from scratch takes any field
            field = new FormField(variable);
            addField(field);
        }
        return field;
    }
}
