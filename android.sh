#!/bin/sh
# Run by Maven before compiling: unpacks each AAR dependency once and adds its classes, then has
# aapt make R.java and the resource apk from the app's resources and the AARs'.
set -e
cd target
res=
mkdir -p aar generated-sources/r
for dep in $(sed -n 's/^maven\.dependency\.\(.*\)\.aar\.path=/\1=/p' dependencies.properties); do
    dir=aar/${dep%%=*}
    if [ ! -d "$dir" ]; then
        unzip -qo "${dep#*=}" -d "$dir"
        case $dir in aar/androidx.test.*) classes=test-classes ;; *) classes=classes ;; esac
        unzip -qo "$dir/classes.jar" -d $classes
    fi
    [ ! -d "$dir/res" ] || res="$res -S $dir/res"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.compat \
    -J generated-sources/r -F resources.ap_
