# Run by the build: fetches and unpacks the AndroidX and Cordova libraries, and links all resources with aapt.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/assets target/r target/classes/com/android/tools
echo "<project><modelVersion>4.0.0</modelVersion><groupId>mare</groupId><artifactId>libs</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration>
<outputDirectory>aar</outputDirectory><artifactItems>$(sed 's#\(.*\):\(.*\):\(.*\):\(.*\)#<artifactItem><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type></artifactItem>#' <<'LIBS'
androidx.activity:activity:1.9.2:aar
androidx.appcompat:appcompat:1.7.0:aar
androidx.appcompat:appcompat-resources:1.7.0:aar
androidx.arch.core:core-runtime:2.2.0:aar
androidx.coordinatorlayout:coordinatorlayout:1.2.0:aar
androidx.core:core:1.15.0:aar
androidx.drawerlayout:drawerlayout:1.0.0:aar
androidx.emoji2:emoji2:1.3.0:aar
androidx.fragment:fragment:1.8.4:aar
androidx.lifecycle:lifecycle-runtime:2.6.2:aar
androidx.lifecycle:lifecycle-viewmodel:2.6.2:aar
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2:aar
androidx.savedstate:savedstate:1.2.1:aar
androidx.vectordrawable:vectordrawable:1.1.0:aar
androidx.webkit:webkit:1.12.1:aar
org.apache.cordova:framework:10.1.1:aar
androidx.test:monitor:1.8.0:aar
androidx.annotation:annotation-jvm:1.8.1:jar
androidx.arch.core:core-common:2.2.0:jar
androidx.collection:collection-jvm:1.4.2:jar
androidx.lifecycle:lifecycle-common:2.6.2:jar
org.jetbrains.kotlin:kotlin-stdlib:1.8.22:jar
LIBS
)</artifactItems></configuration></plugin></plugins></build></project>" > target/libs.xml
mvn -q -f target/libs.xml dependency:copy
res=
for f in target/aar/*.aar; do
  unzip -qo $f -d ${f%.aar}
  [ ! -d ${f%.aar}/res ] || res="$res -S ${f%.aar}/res"
done
for f in target/aar/*.jar target/aar/*/classes.jar target/aar/*/libs/*.jar; do
  unzip -qo $f -d target/classes
done
sed -i '/android:lStar/d' target/aar/core-1*/res/values/values.xml
sed -i 's/<id name=/<item type="id" name=/' target/aar/*/res/values/values.xml
cp -r src/main/assets/. $cap/assets/. target/assets
cp stubs/products.txt target/classes
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $cap/res $res -A target/assets -J target/r \
  -I /usr/share/android-framework-res/framework-res.apk -F target/mare.apk --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.solvono.mare\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/mare.apk" > target/classes/com/android/tools/test_config.properties
