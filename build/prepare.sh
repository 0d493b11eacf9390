#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that the pom copied to target/aars,
# puts their classes where javac and surefire see them, makes R and the resources APK with
# Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-$PWD/target}
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t"/aars/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    d=$t/aar/$name
    [ -d "$d" ] || { mkdir -p "$d"; unzip -q -o "$aar" -d "$d"; }
    [ -f "$out/.aar-$name" ] && continue
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -q -o "$j" -d "$out" -x 'META-INF/*' >/dev/null 2>&1 || [ $? = 11 ]; }
    done
    touch "$out/.aar-$name"
  done
done

# The app's res first, then each library before the libraries it depends on.
res=(-S src/main/res); pkgs=()
for name in $(cd "$t"/aars/main && ls *.aar | sed 's/\.aar$//' | awk '
    /materialprogressbar/ {print 0, $0; next} /material-dialogs/ {print 1, $0; next}
    /design/ {print 2, $0; next} /appcompat/ {print 3, $0; next} {print 5, $0}' | sort | cut -d" " -f2); do
  d=$t/aar/$name
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.norvetro.player
PROPS

