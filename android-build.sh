#!/usr/bin/env bash
# The Android build steps Maven has no plugin for. Run by exec-maven-plugin in
# generate-sources, from the project folder, after maven-dependency-plugin has
# copied the AARs to target/aar/ (main scope) and target/aar-test/ (test scope).
# Needs the Debian packages aapt, aidl, android-framework-res, gcc, unzip.
set -euo pipefail
shopt -s nullglob
T=target
GEN=$T/generated-sources/android     # R.java + AIDL Java; a source root (pom: sourceRoot)
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$GEN" && mkdir -p "$GEN" $T/classes $T/test-classes/com/android/tools $T/native

# 1. Unpack each AAR and put its classes on the class path:
#    main AARs -> target/classes, test AARs (androidx.test:monitor) -> target/test-classes
for a in $T/aar/*.aar $T/aar-test/*.aar; do
  d=${a%.aar}; out=$T/classes
  [[ $a == $T/aar-test/* ]] && out=$T/test-classes
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d $out; done
done

# 2. Resources: app res first (it wins), then each AAR with resources; an R class for the
#    app and for each such AAR's package (--extra-packages), all with the same ids.
res=(-S src/main/res) pkgs=()
for d in $T/aar/*/; do
  r=("$d"res/*); [ ${#r[@]} -gt 0 ] || continue
  res+=(-S "${d}res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1)")
done
pkgs+=(tyrantgit.widget)   # the app's tyrantgit/widget/StreamPointView reads its own R
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_ \
  2> >(grep -v 'libpng warning: iCCP' >&2)   # ABS's PNGs: harmless warnings

# 3. AIDL -> Java. Framework parcelables are declared in a preprocessed file (Debian has none).
if [ -d src/main/aidl ]; then
  printf 'parcelable android.os.Bundle;\nparcelable android.content.Intent;\n' > $T/framework.aidl
  # Interfaces only: `parcelable X;` files declare, and an interface whose Java the app's source
  # already holds (IOncamHTTPResponse, IOncamServiceCallback: hand-written Stub and Proxy) is read
  # through -I for imports but not generated again.
  for f in $(find src/main/aidl -name '*.aidl' | sort); do
    grep -q '^ *\(oneway \)\?interface ' "$f" || continue
    j=${f#src/main/aidl/}; [ -f "src/main/java/${j%.aidl}.java" ] && continue
    aidl --lang=java -p $T/framework.aidl -I src/main/aidl -o "$GEN" "$f"
  done
fi

# 4. The liboncam stand-in (surefire: -Djava.library.path=target/native); JAVA_HOME from the pom
c=(stubs/native/*.c)
[ ${#c[@]} -eq 0 ] || gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o $T/native/liboncam.so "${c[@]}"

# 5. Robolectric, binary resources: the manifest and the resources apk (it holds the assets)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF2
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
EOF2

# 6. The backend stand-in's TLS key for the presence check (https://<xmpp host>:443/presence):
#    a self-signed key made here (never committed) and a trust store holding its certificate,
#    which surefire's argLine names as javax.net.ssl.trustStore. Password: pom's backend.tls.password.
TLS=$T/tls PW=${BACKEND_TLS_PASSWORD:-oncam-stand-in}
if [ ! -f $TLS/trust.p12 ]; then
  mkdir -p $TLS && rm -f $TLS/backend.p12 $TLS/backend.cer
  "$JAVA_HOME/bin/keytool" -genkeypair -noprompt -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=127.0.0.1 -ext san=ip:127.0.0.1,dns:localhost -storetype PKCS12 \
    -keystore $TLS/backend.p12 -storepass "$PW" -keypass "$PW"
  "$JAVA_HOME/bin/keytool" -exportcert -alias backend -keystore $TLS/backend.p12 -storepass "$PW" -file $TLS/backend.cer
  "$JAVA_HOME/bin/keytool" -importcert -noprompt -alias backend -file $TLS/backend.cer -storetype PKCS12 \
    -keystore $TLS/trust.p12 -storepass "$PW"
fi
