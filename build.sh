#!/bin/sh
# Builds the app and runs its tests: fetches the libraries of libs.txt (group:artifact:version[:aar])
# flat, unpacks their classes, makes R and the resource package with aapt, then runs Maven.
set -e
T=$PWD/target; mkdir -p $T/libs $T/classes $T/test-classes/com/android/tools $T/r $T/aar
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>1</version><dependencies>'
  tr ':' ' ' < libs.txt | while read g a v t; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'; } > $T/libs.xml
mvn -B -q -f $T/libs.xml dependency:copy-dependencies -Dmdep.prependGroupId=true -DoutputDirectory=$T/libs
S=; P=
x() { unzip -qo "$@" -x 'META-INF/*' || [ $? = 11 ]; }
for f in $T/libs/*; do
  case $f in *androidx.test*) d=$T/test-classes;; *) d=$T/classes;; esac
  case $f in *.jar) x $f -d $d; continue;; esac
  n=$T/aar/$(basename $f .aar); rm -rf $n; unzip -qo $f -d $n
  for j in $n/classes.jar $n/libs/*.jar; do [ ! -f $j ] || x $j -d $d; done
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml | head -1)
  [ -n "$(ls $n/res 2>/dev/null)" ] || continue
  grep -rl '<id name=' $n/res | xargs -r sed -i 's/<id name=/<item type="id" name=/'
  S="$S -S $n/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r --extra-packages ${P#:} -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.fenvevia.android\n' \
  $T/resources.ap_ $PWD/src/main/AndroidManifest.xml > $T/test-classes/com/android/tools/test_config.properties
mvn -B test "$@"
