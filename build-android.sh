#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (no Gradle, no Android SDK here).
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs:
#   $1 = the build folder (default target), below called target
#   target/aars/main/*.aar   compile+runtime AARs
#   target/aars/test/*.aar   test-only AARs
# It makes:
#   target/classes/                 classes.jar (+ libs/*.jar) of every main AAR -> compile and test class path
#   target/test-classes/            classes of every test-only AAR               -> test class path
#   target/generated-sources/r/     R.java of the app and of every AAR package that has resources
#   target/android/resources.apk    binary resources (resources.arsc + compiled XML) for Robolectric
# Needs: bash, unzip, sed, perl, Debian's aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")"

APP_PACKAGE=com.norsalio.mobile
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29; aapt can't read android-all
T=${1:-target}   # the build folder (pom: ${project.build.directory})
W=$T/android
R=$T/generated-sources/r

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# skip all of it when no input changed since the last run (keeps R.java, so javac needn't recompile)
STAMP=$T/android-inputs.md5
SUM=$( { find src/main/AndroidManifest.xml src/main/res src/main/assets "$0" -type f -printf '%p %s %T@\n' 2>/dev/null
          find "$T/aars" -type f -printf '%p %s\n'; } | sort | md5sum | cut -d' ' -f1)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$SUM" ] && [ -f "$W/resources.apk" ] && [ -d "$R" ] && [ -d "$T/classes/androidx" ]; then
  echo "build-android.sh: up to date"; exit 0
fi
rm -f "$STAMP"
rm -rf "$W" "$R"
mkdir -p "$W/aar" "$W/res" "$R" "$T/classes" "$T/test-classes"
# remove the library classes a previous run unpacked (an AAR may have changed version or gone)
LIST=$T/android-unpacked.lst
if [ -f "$LIST" ]; then (cd "$T" && xargs -d '\n' rm -f < android-unpacked.lst); rm -f "$LIST"; fi

# 1. unpack each AAR; its classes go to a class-path directory
unpack() { # $1 = folder of .aar files, $2 = where their classes go
  local f n d j
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d=$W/aar/$n
    mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] || continue
      unzip -q -o "$j" -d "$2"
      unzip -Z1 "$j" | grep -v '/$' | sed "s#^#${2#"$T"/}/#" >> "$LIST"
    done
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

# 2. copy the resources of each main AAR, and note its package for R.java
LIBRES=() PKGS=()
for f in "$T"/aars/main/*.aar; do
  n=$(basename "$f" .aar); d=$W/aar/$n
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    cp -r "$d/res" "$W/res/$n"; LIBRES+=(-S "$W/res/$n")
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# 3. make AAR resources (built by aapt2 against API 33+) acceptable to aapt v1 with the API-29 framework
#  - drop folders for API 30+ (e.g. values-v31, color-v31: they use android:lStar, @android:color/system_*)
find "$W/res" -mindepth 2 -maxdepth 2 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
#  - <id name=".."/> -> <item type="id" name=".."/>
#  - <attr format=".." name="android:x"/> -> <attr name="android:x"/> (aapt v1: "already defined")
#  - core's <attr name="android:lStar"/> (API 31) -> a local attr, which keeps the R field
#    R.styleable.ColorStateListItem_android_lStar that androidx.core's code reads
#  - <dimen name="x">30%</dimen> -> <item name="x" type="dimen">30%</item>
find "$W/res" -path '*/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:([A-Za-z]+)"#<attr name="android:\1"#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
  -e 's#<dimen name="([^"]*)">(-?[0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
#  - aapt v1 wants an id declared before "@id/x" refers to it in a layout
find "$W/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
#  - expand <macro> (material >= 1.7) in place: aapt v1 has no macros
grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$W/res" | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#\1\t\2#' > "$W/macros.tsv" || true
if [ -s "$W/macros.tsv" ]; then
  grep -rlE '<macro ' "$W/res" | xargs perl -i -ne 'print unless /^\s*<macro name=.*<\/macro>\s*$/'
  grep -rl '@macro/' "$W/res" | MACROS="$W/macros.tsv" xargs perl -i -pe '
    BEGIN { open F, $ENV{MACROS} or die; while (<F>) { chomp; my ($k, $v) = split /\t/, $_, 2; $m{$k} = $v } }
    s/\@macro\/(\w+)/exists $m{$1} ? $m{$1} : die "unknown macro $1\n"/ge'
fi

# 4. aapt v1: app resources first (they win), then the libraries' as overlays
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=(); [ ${#PKGS[@]} -gt 0 ] && EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${LIBRES[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" --custom-package "$APP_PACKAGE" "${EXTRA[@]}" \
  -J "$R" -F "$W/resources.apk"
echo "build-android.sh: $(ls "$T"/aars/main | wc -l) main AARs, $(ls "$T"/aars/test 2>/dev/null | wc -l) test AARs, R for ${#PKGS[@]} library packages, $(du -h "$W/resources.apk" | cut -f1) resources.apk"
echo "$SUM" > "$STAMP"
