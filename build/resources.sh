#!/usr/bin/env bash
# Build step (run by pom.xml in generate-sources): unpacks every AAR dependency, lays its classes
# on the class path (target/classes), and compiles the app's res with every library's res through
# Debian's aapt into target/resources.ap_ and the R classes of each library package.
# OUT=<folder> writes elsewhere than target/ (target/aars must exist).
# The app's own R classes (src/main/java/com/zalnolia/iptv/R.java, androidx/recyclerview/R.java) stay the given ones.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${OUT:-target}; A=$T/aar; G=$T/generated-sources/r
rm -rf "$A" "$G"; mkdir -p "$A" "$G" $T/classes
S=(-S src/main/res); P=()
for f in target/aars/*.aar; do
    d=$A/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x "META-INF/*" 2>/dev/null || true
    done
    if [ -d "$d/res" ]; then
        # Debian's aapt reads no <id name="…"/> in values files
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g' {} +
        S+=(-S "$d/res")
    fi
    P+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -nE 's/.*package="([^"]+)".*/\1/p')")
done
PKGS=$(printf '%s\n' "${P[@]}" | grep -v '^com.zalnolia.iptv$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$G" --extra-packages "$PKGS" -F $T/resources.ap_
rm -f "$G/com/zalnolia/iptv/R.java" "$G/androidx/recyclerview/R.java"
