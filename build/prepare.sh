#!/usr/bin/env bash
# Build step run by Maven (generate-sources): AAR classes and resources, R, the native stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar

# 1. AARs: classes onto the class path (test-only AARs into test-classes), resources for aapt.
unpack() { # aar, classes dir
  local name; name=$(basename "$1" .aar); local d=$T/aar/$name
  if [ ! -f "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
    if [ -d "$d/res" ]; then  # forms aapt 1 can't read
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name=#<item type="id" name=#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    fi
    touch "$d/.unpacked"
  fi
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes; done
for a in $T/aars-test/*.aar; do [ -f "$T/aars/$(basename "$a")" ] || unpack "$a" $T/test-classes; done

# 2. R and compiled resources with aapt against Debian's framework-res.apk.
res=(-S src/main/res) pkgs=kr.co.sysavan.pinkfongid.membership:kr.co.sysavan.quiz:kr.co.sysavan.sscoupon:kr.co.sysavan.ssboard:kr.co.sysavan.ssmovieplayer:kr.co.sysavan.sspabout:kr.co.sysavan.ssgamelib
mkdir -p $T/ids/values
{ echo '<resources>'
  cat $T/aar/*/R.txt 2>/dev/null | awk '$2=="id"{print $3}' | sort -u | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'; } > $T/ids/values/ids.xml
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
res+=(-S $T/ids)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
  --extra-packages "$pkgs" -J $T/generated-sources/r -F $T/resources.ap_

# 3. The native game stand-in.
gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o $T/libcocos2dcpp.so stubs/native/cocos2dcpp.c
