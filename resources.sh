# Run in target/: unpacks the AARs, makes R and app.apk with aapt.
set -e
mkdir -p res gen classes
for aar in aar/*.aar; do
  dir=res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] && sed -i 's/<id name=/<item type="id" name=/' $(find "$dir/res" -name '*.xml') && dirs="$dirs -S $dir/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt p -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $dirs -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J gen \
  --custom-package com.aldenor.orpheodroidui --extra-packages "${packages#:}"
javac -nowarn -d classes $(find gen -name R.java)
