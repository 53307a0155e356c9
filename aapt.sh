#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that it copied to target/aar-files, puts their
# classes into target/classes, and links their resources and the app's with Debian's aapt2 into
# target/aapt/resources.ap_ (read by Robolectric) and the libraries' R classes. The app's ids stay
# those of the committed R.java, which is compiled in place of a generated one.
set -eu
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/aapt $t/generated-sources/aapt
mkdir -p $t/aar $t/aapt/flat $t/classes $t/generated-sources/aapt
libs=; pkgs=
for f in $t/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$t/aar/$n
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o $t/aapt/flat/$n.flata
    libs="$libs $t/aapt/flat/$n.flata"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
# Pins each id of R.java: "ir.brirator.twa:color/chrome_dark = 0x7f050031"; style names take dots.
awk '/static final class/ { type = $5 }
  /public static int/ { name = $4; id = $6; sub(/;/, "", id); if (type == "style") gsub(/_/, ".", name)
    printf "ir.brirator.twa:%s/%s = 0x%08x\n", type, name, id }' \
  src/main/java/ir/brirator/twa/R.java > $t/aapt/ids.txt
aapt2 compile --dir src/main/res -o $t/aapt/app.flata
echo $libs > $t/aapt/libs.txt
aapt2 link -o $t/aapt/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay --stable-ids $t/aapt/ids.txt \
  --java $t/generated-sources/aapt --extra-packages "${pkgs#:}" \
  -R @$t/aapt/libs.txt -R $t/aapt/app.flata
rm $t/generated-sources/aapt/ir/brirator/twa/R.java
