#!/bin/bash
# Usage: aar-aapt.sh BASEDIR TARGETDIR FRAMEWORK_RES LOCATIONID SITEID
#  (FRAMEWORK_RES: framework-res.apk; LOCATIONID: the site the app is built for, overrides R.integer.locationid;
#   SITEID: its site id "A-B", overrides R.string.site_id1 (A) and site_id2 (B))
# Runs after maven-dependency-plugin copy-dependencies put the AARs into TARGET/aar/{main,test}/.
#  - unzips each AAR, its classes.jar (+ libs/*.jar) into TARGET/classes (test-only AARs: TARGET/test-classes)
#  - rewrites AAR res for aapt v1 (tools/res-compat.py), runs Debian aapt over app res + AAR res + app assets
#    -> app R.java, small library R classes, TARGET/resources.ap_
#  - writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; T=$2; FW=$3; LOCATIONID=${4:-}; SITEID=${5:-}
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-test-resources/robolectric/com/android/tools"
for scope in main test; do
  out="$T/classes"; [ $scope = test ] && out="$T/test-classes"
  for aar in "$T"/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    # test copy holds every scope: keep only test-only AARs there
    if [ $scope = test ] && [ -f "$T/aar/main/$(basename "$aar")" ]; then continue; fi
    n=$(basename "$aar" .aar); d="$T/aar-x/$scope/$n"; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
  done
done
# library res dirs, dependents before dependencies (material overrides appcompat); app res first of all
RES_ARGS=(-S "$BASE/src/main/res"); PKGS=()
if [ -n "$LOCATIONID$SITEID" ]; then
  # the build's own site overrides the one the resources ship (first -S wins)
  mkdir -p "$T/res-build/values"
  { echo '<resources>'
    if [ -n "$LOCATIONID" ]; then echo "  <integer name=\"locationid\">$LOCATIONID</integer>"; fi
    if [ -n "$SITEID" ]; then echo "  <string name=\"site_id1\">${SITEID%%-*}</string>"; echo "  <string name=\"site_id2\">${SITEID#*-}</string>"; fi
    echo '</resources>'; } > "$T/res-build/values/build.xml"
  RES_ARGS=(-S "$T/res-build" "${RES_ARGS[@]}")
fi
ordered=$(ls -d "$T"/aar-x/main/*/ | awk '/material-/{print "0 " $0; next} /appcompat-[0-9]/{print "1 " $0; next} {print "2 " $0}' | sort | cut -d' ' -f2-)
LIBRES=()
for d in $ordered; do
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then LIBRES+=("$d/res"); fi
done
rm -rf "$T/res-compat"
while read -r r; do RES_ARGS+=(-S "$r"); done < <(python3 "$BASE/tools/res-compat.py" "$T/res-compat" "${LIBRES[@]}")
rm -rf "$T/generated-sources/r" "$T/generated-sources/app"; mkdir -p "$T/generated-sources/r"  # app: copied anew by the pom (less the left-out files)
APP_PKG=$(grep -o 'package="[^"]*"' "$BASE/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${RES_ARGS[@]}" \
  $( [ -d "$BASE/src/main/assets" ] && echo -A "$BASE/src/main/assets" ) \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# Library R classes: tiny subclasses of the app's R inner classes (JVM field lookup walks superclasses),
# instead of aapt --extra-packages, which writes a full copy of R.java per library package.
APP_R="$T/generated-sources/r/${APP_PKG//.//}/R.java"
sed -i 's/public static final class \([a-z_]*\) {/public static class \1 {/' "$APP_R"
TYPES=$(grep -o 'public static class [a-z_]*' "$APP_R" | awk '{print $4}')
for pkg in $(printf '%s\n' "${PKGS[@]}" | sort -u); do
  [ "$pkg" = "$APP_PKG" ] && continue
  f="$T/generated-sources/r/${pkg//.//}/R.java"; mkdir -p "$(dirname "$f")"
  { echo "package $pkg;"; echo "public final class R {"; echo "  private R() {}"
    for t in $TYPES; do echo "  public static final class $t extends $APP_PKG.R.$t {}"; done
    echo "}"; } > "$f"
done
# Robolectric 4.18.1 DefaultManifestFactory reads only these three keys
cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
