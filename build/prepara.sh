#!/bin/sh
# Prepara quello che Maven da solo non sa fare, prima che parta: le classi delle librerie androidx
# (AAR) in un solo jar, le loro risorse e le classi R fatte con l'aapt di Debian, e la configurazione
# che Robolectric legge.
set -e
cd "$(dirname "$0")/.."
T=target/androidx; J=target/androidx.jar
if [ ! -f $J ] || [ -n "$(find build/androidx.txt src/main/AndroidManifest.xml src/main/res -newer $J)" ]; then
  rm -rf $T; mkdir -p $T/classi $T/gen
  # POM usa e getta: l'elenco piatto, una versione per modulo, senza seguirne le dipendenze.
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    while IFS=: read g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < build/androidx.txt
    echo '</dependencies></project>'; } > $T/pom.xml
  mvn -B -q -f $T/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=aar
  S=""; P=""
  for f in $T/aar/*; do
    n=$(basename $f); n=${n%.*}; d=$T/x/$n; mkdir -p $d; unzip -qo $f -d $d
    c=$d; case $f in *.aar) c=$d/c; mkdir -p $c; [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $c ;; esac
    # Ogni META-INF/*.kotlin_module deve avere un nome suo nell'albero comune.
    i=0; for m in $c/META-INF/*.kotlin_module; do [ -f "$m" ] && mv "$m" "$c/META-INF/$n-$i.kotlin_module" && i=$((i+1)); done
    cp -r $c/. $T/classi/
    if [ -d $d/res ]; then
      # aapt 1 non accetta <id name=".."/> e framework-res (API 29) non ha android:lStar.
      find $d/res -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
      S="$S -S $d/res"
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml 2>/dev/null | head -1)
    [ -n "$p" ] && P="$P:$p"
  done
  rm -rf $T/classi/META-INF/*.SF $T/classi/META-INF/*.RSA
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/risorse.apk --extra-packages ${P#:}
  # L'R dell'app resta quello in src/main/java, con gli stessi id (public.xml).
  rm $T/gen/it/solneren/jarvis/R.java
  javac -nowarn -d $T/classi $(find $T/gen -name R.java)
  mkdir -p $T/classi/com/android/tools
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=it.solneren.jarvis\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/risorse.apk" > $T/classi/com/android/tools/test_config.properties
  jar cf $J -C $T/classi .
fi
