#!/usr/bin/env bash
# Unpacks the androidx/material .aar libraries, compiles the app's and their resources with
# Debian's aapt into R classes and a resource package, builds the assets, and writes the file
# that tells Robolectric where the app's resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/assets $T/test-classes/com/android/tools
args=() pkgs=()
for aar in $T/aars/*.aar; do
    d=${aar%.aar}
    [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$aar" -d "$d"; }
    [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*')
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        args+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
cp -r src/main/assets/. $T/assets/ 2>/dev/null || true
for sql in src/main/data/*.sql; do
    [ -e "$sql" ] || continue
    n=$(basename "$sql" .sql)
    rm -f "$T/$n.db" && sqlite3 "$T/$n.db" < "$sql"
    rm -f "$T/assets/$n.zip" && (cd $T && zip -qj "assets/$n.zip" "$n.db")
done
# The update server stand-in's data folder (stubs/stubserver/UpdateServer): every city the app
# ships plus the server-only ones and header.db; a stubs/data file wins over a same-named one.
mkdir -p $T/stub-data
for sql in src/main/data/*.sql stubs/data/*.sql; do
    [ -e "$sql" ] || continue
    n=$(basename "$sql" .sql)
    rm -f "$T/stub-data/$n.db" && sqlite3 "$T/stub-data/$n.db" < "$sql"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${args[@]}" -A $T/assets \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
PROPS
