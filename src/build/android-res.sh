#!/usr/bin/env bash
# Android resources for a Maven build, without Gradle or the Android SDK (needs bash, sed, the JDK's jar, Debian's aapt).
#
#   android-res.sh unpack AAR_FILES_DIR AARS_DIR CLASSES_DIR
#       unzip every *.aar into AARS_DIR/<name>/ (AARS_DIR is wiped first) and extract its
#       classes.jar (+ libs/*.jar) into CLASSES_DIR, so javac and surefire see the classes.
#
#   android-res.sh aapt aapt=AAPT framework=FRAMEWORK_RES_APK manifest=ANDROID_MANIFEST res=APP_RES_DIR \
#                       aars=AARS_DIR gen=R_JAVA_DIR apk=OUT_APK [skip-res="GLOB ..."] [extra-packages=a.b:c.d] [assets=DIR]
#       one aapt v1 run over the app res + every unpacked AAR's res: R.java for the app package and for
#       every AAR package (--extra-packages), plus the binary resource apk that Robolectric loads.
#       AAR dirs matching a skip-res glob get an R class but their res/ is not compiled;
#       extra-packages adds more packages that need an R; assets=DIR is packed (-A) when it exists.
set -euo pipefail
JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar
cmd=$1; shift
case "$cmd" in
unpack)
  src=$1 aars=$2 classes=$3
  rm -rf "$aars"; mkdir -p "$aars" "$classes"
  shopt -s nullglob
  for aar in "$src"/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$aars/$name"
    (cd "$aars/$name" && "$JAR" xf "$aar")
    # aapt v1 refuses to re-declare a framework attr with a format inside <declare-styleable>
    # (constraintlayout: <attr format="dimension" name="android:translationX"/>): drop the format.
    for f in "$aars/$name"/res/values*/*.xml; do
      sed -i -E 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g; s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' "$f"
    done
    for j in "$aars/$name/classes.jar" "$aars/$name"/libs/*.jar; do
      (cd "$classes" && "$JAR" xf "$j")
    done
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
  ;;
aapt)
  AAPT=aapt FRAMEWORK= MANIFEST= RES= AARS= GEN= APK= SKIP= EXTRA= ASSETS=
  for a in "$@"; do
    case "$a" in
      aapt=*) AAPT=${a#*=};;            framework=*) FRAMEWORK=${a#*=};;
      manifest=*) MANIFEST=${a#*=};;    res=*) RES=${a#*=};;
      aars=*) AARS=${a#*=};;            gen=*) GEN=${a#*=};;
      apk=*) APK=${a#*=};;              skip-res=*) SKIP=${a#*=};;
      extra-packages=*) EXTRA=${a#*=};; assets=*) ASSETS=${a#*=};;
      *) echo "unknown argument $a" >&2; exit 2;;
    esac
  done
  read -r -a skip_globs <<< "$SKIP"   # (read does not glob-expand)
  res_args=(-S "$RES")                # first -S wins on duplicates: app res overrides libraries
  pkgs=()
  shopt -s nullglob
  for d in "$AARS"/*/; do
    d=${d%/}
    [ -f "$d/AndroidManifest.xml" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    skip=
    for g in "${skip_globs[@]}"; do case "$(basename "$d")" in $g) skip=1;; esac; done
    if [ -d "$d/res" ] && [ -z "$skip" ]; then res_args+=(-S "$d/res"); fi
  done
  [ -n "$EXTRA" ] && pkgs+=("$EXTRA")
  asset_args=()
  if [ -n "$ASSETS" ] && [ -d "$ASSETS" ]; then asset_args=(-A "$ASSETS"); fi
  rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$APK")"
  set -x
  "$AAPT" package -f -m --auto-add-overlay \
    -M "$MANIFEST" "${res_args[@]}" -I "$FRAMEWORK" \
    -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${asset_args[@]}" \
    -F "$APK"
  ;;
*) echo "unknown command $cmd" >&2; exit 2;;
esac
