#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aar
# (classes into target/classes), compiles the app's and the libraries' resources with Debian's aapt
# into target/resources.ap_ (read by Robolectric), and writes the R class of the app and of each library.
set -e
T=target; X=$T/aar/x; R=$T/generated-sources/r
rm -rf $X $R; mkdir -p $X $R $T/classes
libs=""
for aar in $T/aar/*.aar; do
    d=$X/$(basename $aar .aar)
    unzip -qo $aar -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
    [ -d $d/res ] || continue
    # aapt 1 does not know some newer syntax of these resources
    find $d/res -path '*/values*/*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
    find $d/res -path '*/layout*/*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
    libs="$libs -S $d/res"
done
aapt package -f -m -J $R --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $libs \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ --output-text-symbols $T
# Each library's R holds the symbols of its own R.txt with the values the app's R.txt gave them.
for d in $X/*; do
    [ -f $d/R.txt ] || continue
    p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
    mkdir -p $R/${p//.//}
    awk -v p=$p 'NR == FNR { k = $1 " " $2 " " $3; sub(/^[^ ]+ [^ ]+ [^ ]+ /, ""); v[k] = $0; next }
        ($1 " " $2 " " $3) in v { c[$2] = c[$2] "    public static " $1 " " $3 " = " v[$1 " " $2 " " $3] ";\n" }
        END { print "package " p ";\npublic final class R {"; for (t in c) print "  public static final class " t " {\n" c[t] "  }"; print "}" }' \
        $T/R.txt $d/R.txt > $R/${p//.//}/R.java
done
