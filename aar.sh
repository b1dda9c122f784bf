#!/usr/bin/env bash
# Unpacks the androidx AARs' classes into target/classes, links their resources into target/app.apk, compiles R.
set -euo pipefail
t=target; rm -rf $t/aar-x $t/r $t/classes/com $t/test-classes; mkdir -p $t/classes $t/r $t/aar-x
aars() {
  v=$1 g=androidx.$2; shift 2
  for a; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>
    <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done
}
{ echo "<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version><dependencies>"
  aars 1.7.6 compose.runtime runtime-android runtime-saveable-android
  aars 1.7.6 compose.ui ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android \
    ui-util-android ui-test-android ui-test-junit4-android
  aars 1.7.6 compose.foundation foundation-android foundation-layout-android
  aars 1.7.6 compose.animation animation-android animation-core-android
  aars 1.7.6 compose.material material-ripple-android
  aars 1.3.1 compose.material3 material3-android
  aars 2.8.7 lifecycle lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-viewmodel-android \
    lifecycle-viewmodel-savedstate
  aars 1.9.3 activity activity activity-compose
  aars 1.13.1 core core core-ktx
  aars 1.2.1 savedstate savedstate
  aars 1.0.0 customview customview-poolingcontainer
  aars 1.3.0 emoji2 emoji2
  aars 2.2.0 arch.core core-runtime
  aars 1.1.0 tracing tracing
  aars 1.8.0 test monitor
  aars 1.7.0 test core
  aars 1.3.0 test.ext junit
  aars 3.7.0 test.espresso espresso-core espresso-idling-resource
  echo "</dependencies></project>"; } > $t/aar.pom
mvn -B -q -f $t/aar.pom org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=aar
res=(); pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar); unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  v=$d/res/values/values.xml
  [ ! -f $v ] || sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' $v
  res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk -J $t/r \
  --custom-package androidx.core --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
