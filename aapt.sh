# Unpacks the support library AARs (classes into target/classes, resources for aapt)
# and compiles the app's resources with Debian's aapt: R.java (final ids) and target/resources.ap_.
set -e
T=${T:-target}
mkdir -p $T/classes $T/generated-sources/r $T/aar-res
RES="-S src/main/res"; PKGS=""
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$T/aar-res/$n; mkdir -p $d
  unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && { unzip -q -o $d/classes.jar -d $T/classes -x 'META-INF/*' || [ $? = 11 ]; }
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then RES="$RES -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -f $d/R.txt ] && [ -s $d/R.txt ] && PKGS="$PKGS:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -A src/main/assets -F $T/resources.ap_ --extra-packages ${PKGS#:}
mkdir -p $T/test-classes
for a in $T/aar-test/*.aar; do
  [ -f "$a" ] || continue
  unzip -q -o -p $a classes.jar > $T/t.jar && { unzip -q -o $T/t.jar -d $T/test-classes -x 'META-INF/*' || [ $? = 11 ]; }
done
