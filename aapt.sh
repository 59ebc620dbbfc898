#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy-dependencies put every AAR
# at target/aar/<artifactId>.aar. It
#  1. unpacks each AAR to target/aar/<artifactId>/ and its classes.jar (+ libs/*.jar) into target/classes,
#  2. rewrites the few things in the AARs' res/ that aapt v1 (Debian's, API 29 framework) cannot read,
#  3. links src/main/res + src/main/assets + all AAR res/ into target/resources.ap_ (read by Robolectric)
#     and writes the app's R.java to target/generated-sources/r,
#  4. writes for each AAR package an R class whose nested classes extend the app's (the AARs' classes.jar
#     hold no R; their code reads androidx.core.R$styleable.X etc., which the JVM resolves in the superclass).
# Needs: bash, unzip, aapt, /usr/share/android-framework-res/framework-res.apk
#   (apt-get install -y aapt android-framework-res)
set -euo pipefail
cd "$(dirname "$0")"
T=target
APP=net.alromex.hactarLite
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/r
for f in aapt unzip; do command -v $f >/dev/null || { echo "aapt.sh: $f missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FW" ] || { echo "aapt.sh: $FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
mkdir -p $T/classes

# up to date? (nothing newer than the last link among the pom, this script, the manifest, res/, assets/)
if [ -f $T/resources.ap_ ] && [ -z "$(find pom.xml aapt.sh src/main/AndroidManifest.xml src/main/res src/main/assets \
     -newer $T/resources.ap_ 2>/dev/null | head -1)" ]; then exit 0; fi

lst() { grep "$@" 2>/dev/null || true; }   # grep -l that never fails the script
S=(-S src/main/res); P=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d $T/classes; fi
  done
  # an R class is needed for each AAR whose code has R symbols (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  [ -d "$d/res" ] || continue
  # resources for API >= 30 use framework symbols that API 29's framework-res lacks: drop them
  rm -rf "$d"/res/*-v3[0-9]* "$d"/res/*-v[4-9][0-9]*
  # aapt v1 has no <macro> (material >= 1.6): expand @macro/NAME to its value, drop the definitions
  if grep -qs '<macro ' "$d"/res/values/values.xml; then
    sed -n -E 's#^\s*<macro name="([^"]+)">([^<]*)</macro>\s*$#s|@macro/\1([^A-Za-z0-9_])|\2\\1|g#p' "$d"/res/values/values.xml > "$d/macros.sed"
    sed -i '/<macro /d' "$d"/res/values/values.xml
    lst -rl '@macro/' "$d/res" | xargs -r sed -i -E -f "$d/macros.sed"
  fi
  # values: aapt2's <id name=".."/> -> <item type="id">; no format on an android: attr reference;
  # android:lStar (API 31) -> a local attr android_lStar, which keeps the field name
  # R.styleable.ColorStateListItem_android_lStar that androidx.core reads; a % dimen -> fraction item
  lst -rlE '<id |<attr format="[^"]*" name="android:|name="android:lStar"|%</dimen>' "$d"/res/values* | xargs -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
  # other XML: aapt v1 wants @+id for an id that no earlier file defined
  lst -rl '"@id/' "$d/res" --include='*.xml' --exclude-dir='values*' | xargs -r sed -i 's#"@id/#"@+id/#g'
  S+=(-S "$d/res")
done

rm -rf $GEN; mkdir -p $GEN
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${S[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I "$FW" -J $GEN -F $T/resources.ap_.new
mv $T/resources.ap_.new $T/resources.ap_   # only a complete link counts as up to date

# the app's R: nested classes made extendable; each AAR package gets R classes extending them
AR=$GEN/${APP//.//}/R.java
sed -i 's/public static final class /public static class /' "$AR"
TYPES=$(sed -n 's/^ *public static class \([a-z]*\) {.*/\1/p' "$AR")
for p in $(printf '%s\n' "${P[@]}" | sort -u); do
  [ -n "$p" ] && [ "$p" != "$APP" ] || continue
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for t in $TYPES; do echo "  public static final class $t extends $APP.R.$t {}"; done
    echo "}"; } > "$GEN/${p//.//}/R.java"
done
