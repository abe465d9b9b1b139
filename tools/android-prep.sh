#!/bin/bash
# Build step run by Maven at generate-sources (see pom.xml):
#  1. unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
#     target/classes (javac, surefire) and target/kotlin-classpath (kotlinc); androidx.test ones to target/test-classes;
#  2. makes R (app and library packages) and target/resources.ap_ with Debian's aapt;
#  3. makes the stand-in servers' certificate and hosts file in target/stand-in.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-unpacked $T/kotlin-classpath $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/kotlin-classpath $T/classes $T/test-classes $T/generated-sources/r

# Resource order for aapt: each library before the ones it depends on.
ORDER="material leanback mediarouter play-services-cast-framework play-services-cast play-services-base
 chromecast-sender core-11 appcompat appcompat-resources swiperefreshlayout recyclerview viewpager2 cardview
 constraintlayout coordinatorlayout drawerlayout fragment activity"

unpack() { # aar-file dest-dir-for-classes
  local name; name=$(basename "$1" .aar)
  local dir=$T/aar-unpacked/$name
  mkdir -p "$dir"; (cd "$dir" && jar xf "../../aar/$name.aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$2" && jar xf "$OLDPWD/$j")
    [ "$2" = "$T/test-classes" ] || (cd $T/kotlin-classpath && jar xf "$OLDPWD/$j")
  done
  rm -rf "$2/META-INF/MANIFEST.MF"
}

# Pre-AndroidX support classes first (Glide 3 uses them), so that AndroidX copies of shared classes win; no resources.
for a in $T/aar/support-*.aar; do unpack "$a" $T/classes; done
for a in $T/aar/*.aar; do
  case $(basename "$a") in
    support-*) ;;
    monitor-*|espresso-*) unpack "$a" $T/test-classes ;;
    *) unpack "$a" $T/classes ;;
  esac
done

# aapt v1 does not read three aapt2-era forms: rewrite them in the unpacked copies.
for d in $T/aar-unpacked/*/res; do
  [ -d "$d" ] || continue
  find "$d" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
  find "$d" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
done

RES=""
for p in $ORDER; do
  for d in $T/aar-unpacked/$p-[0-9]*/res; do [ -d "$d" ] && RES="$RES -S $d"; done
done
for d in $T/aar-unpacked/*/res; do
  case "$RES" in *" -S $d"*) ;; *) case $d in */support-*|*/monitor-*|*/espresso-*) ;; *) [ -d "$d" ] && RES="$RES -S $d";; esac;; esac
done

# Library packages whose code reads its own R.
PKGS=$(grep -rhoaE '[a-z][a-z0-9_]*(/[a-zA-Z0-9_]+)+/R\$' $T/kotlin-classpath --include='*.class' \
  | sed -e 's#/R\$$##' -e 's#/#.#g' | sort -u | grep -v -e '^android$' -e '^android\.support\.' | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $RES \
  --extra-packages "$PKGS" -J $T/generated-sources/r -F $T/resources.ap_

# The stand-in servers' certificate (also the trust store of tests and runs) and the hosts file that points
# their names at this machine (see stubs/server/YouTubeStandIn.java).
HOSTS="www.googleapis.com content.example www.youtube.com i.ytimg.com"
mkdir -p $T/stand-in
[ -f $T/stand-in/keystore.p12 ] || keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=stand-in -ext "SAN=$(echo $HOSTS localhost | sed 's/^/dns:/; s/ /,dns:/g')" -storetype PKCS12 \
  -keystore $T/stand-in/keystore.p12 -storepass standin -keypass standin
echo "127.0.0.1 $HOSTS localhost" > $T/stand-in/hosts
