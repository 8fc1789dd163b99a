#!/bin/sh
# Android's build step, run by Maven with the android.jar to link against: gets Capacitor from npm,
# puts each AAR's classes on the class path, and links all resources and assets into target/app.apk
# with Debian's aapt2, keeping the ids of the checked-in com.dralavex.app.R.
set -e
cd "$(dirname "$0")"
ANDROID=$1
CAP=node_modules/@capacitor/android/capacitor/src/main
T=target
[ -d $CAP ] || npm ci --silent
rm -rf $T/res $T/aars $T/generated-sources/r
mkdir -p $T/res $T/aars $T/classes $T/generated-sources/r
pkgs=com.getcapacitor.android
for a in $T/aar/*.aar; do
  d=$T/aars/$(basename $a .aar)
  unzip -q $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f $j ] && unzip -q -o $j -d $T/classes
  done
  [ -d $d/res ] && aapt2 compile --dir $d/res -o $T/res/$(basename $d).zip
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt2 compile --dir $CAP/res -o $T/capacitor.zip
aapt2 compile --dir src/main/res -o $T/app.zip
awk '/class/ { t = $5 } /static int/ { n = $4; if (t == "style") gsub("_", ".", n); sub(";", "", $6); print "com.dralavex.app:" t "/" n " = " $6 }' \
  src/main/java/com/dralavex/app/R.java > $T/stable-ids.txt
set --
for z in $T/res/*.zip $T/capacitor.zip $T/app.zip; do set -- "$@" -R $z; done
aapt2 link -o $T/app.apk --manifest src/main/AndroidManifest.xml -I $ANDROID -A src/main/assets -A $CAP/assets \
  --java $T/generated-sources/r --extra-packages $pkgs --auto-add-overlay --stable-ids $T/stable-ids.txt "$@"
rm $T/generated-sources/r/com/dralavex/app/R.java
