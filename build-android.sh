#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied
# the AARs to target/aar (compile scope) and target/aar-test (test scope).
set -euo pipefail
cd "$(dirname "$0")"
T=target

# 1. Maven Central's kotlin-android-extensions is built for kotlin-compiler-embeddable;
#    kotlin-maven-plugin runs kotlin-compiler: relocate the jar for it (see Unshade.java).
java Unshade.java $T/kotlin-plugins/kotlin-android-extensions.jar $T/kotlin-plugins/android-extensions-unshaded.jar

# 2. Unzip each AAR; its classes.jar (+ libs/*.jar) go to target/classes (test AARs: target/test-classes),
#    which are on kotlinc's, javac's and surefire's class paths.
explode() { # $1 = folder of .aar files, $2 = class folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
explode $T/aar $T/classes
explode $T/aar $T/aar-classes   # the main kotlinc reads them here (see pom.xml)
explode $T/aar-test $T/test-classes

# 3. aapt: the app's res (first -S wins) + every AAR's res -> target/resources.ap_ (Robolectric's
#    android_resource_apk) and R.java for the app and for every library whose R.txt is not empty.
res=(-S src/main/res)
pkgs=()
for aar in $T/aar/*.aar; do
  dir="${aar%.aar}"
  # firebase-messaging brings androidx AARs: their classes are kept, but their res/ repeats the
  # support library's attributes (fontStyle, ...) in another format, so aapt takes the support ones
  case "$(basename "$dir")" in androidx.*) continue ;; esac
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
mkdir -p $T/generated-sources/r
set -x
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets \
  "${res[@]}" \
  --extra-packages "$extra" \
  -J $T/generated-sources/r \
  -F $T/resources.ap_
