#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:  aapt-package.sh <basedir> <builddir> <android-all jar>
#  - unpacks the AARs copied by maven-dependency-plugin,
#  - unzips their classes.jar (+ libs/*.jar) into target/classes (test-only AARs into target/test-classes),
#  - runs Debian's aapt over src/main/res + every library res/ -> target/resources.ap_ (read by Robolectric)
#    and generates R.java for each library package (its classes reference <lib>.R fields).
set -euo pipefail
base=$1; out=$2; jar=$3
AAPT=${AAPT:-/usr/bin/aapt}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for f in "$AAPT" "$FRAMEWORK"; do
  [ -e "$f" ] || { echo "missing $f: apt-get install -y aapt android-framework-res" >&2; exit 1; }
done
unz() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }

aars=$out/aar; gen=$out/generated-sources/aapt
rm -rf "$aars" "$out/aar-test" "$gen"; mkdir -p "$aars" "$gen" "$out/classes" "$out/test-classes"
for f in "$out"/aar-files/main/*.aar; do
  d=$aars/$(basename "$f" .aar); unz "$f" "$d"
  [ -f "$d/classes.jar" ] && unz "$d/classes.jar" "$out/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$out/classes"; done
done
for f in "$out"/aar-files/test/*.aar; do
  [ -e "$out/aar-files/main/$(basename "$f")" ] && continue
  d=$out/aar-test/$(basename "$f" .aar); unz "$f" "$d"
  [ -f "$d/classes.jar" ] && unz "$d/classes.jar" "$out/test-classes"
done
rm -rf "$out/classes/META-INF"

# aapt2-only syntax in library res -> aapt v1 syntax (see fix-aar-res.pl)
for d in "$aars"/*/res; do [ -d "$d" ] && perl "$base/build/fix-aar-res.pl" "$d"; done

# compile-time stub of the public framework resources added in API 30..35 (ids from android.R of API 35)
bash "$base/build/gen-framework-stub.sh" "$jar" "$out/framework-stub"
"$AAPT" package -f -x -M "$out/framework-stub/AndroidManifest.xml" -S "$out/framework-stub/res" \
  -F "$out/framework-stub.apk"

res_args=(); pkgs=()
for d in "$aars"/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

# Two 'android' packages are included: the stub FIRST (else aapt cannot read the stub attrs' formats and
# compiles e.g. android:lStar="94" as an int instead of a float). The "ResourceType W ... entry count
# inconsistent / beyond type entryCount" warnings this causes are harmless and filtered out.
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$out/framework-stub.apk" -I "$FRAMEWORK" \
  -J "$gen" --extra-packages "$extra" \
  -F "$out/resources.ap_" 2>&1 | { grep -v 'ResourceType W' || true; }

# The app's R class is committed (src/main/java/ru/solrilor/notifications/R.java; ids pinned by
# res/values/public.xml): keep aapt's version out of the sources, but fail if the two disagree.
app_r=$out/aapt-app-R.java.txt
mv "$gen/ru/solrilor/notifications/R.java" "$app_r"
perl -e '
  my ($committed, $aapt) = @ARGV; my (%want, %got, $c, $bad);
  open my $h, "<", $committed or die; while (<$h>) {
    $c = $1 if /class\s+(\w+)\s*\{/;
    if (/public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/) { my ($n, $v) = ($1, $2); $want{"$c/$n"} = $v =~ /^0x/i ? hex($v) : $v; } }
  open $h, "<", $aapt or die; while (<$h>) {
    $c = $1 if /class\s+(\w+)\s*\{/;
    $got{"$c/$1"} = hex($2) if /public static final int (\w+)=0x([0-9a-f]+);/; }
  for (sort keys %want) { next if $got{$_} && $got{$_} == $want{$_};
    printf STDERR "R.java %s = %d (0x%08x) but aapt assigned %s: add/fix it in res/values/public.xml\n",
      $_, $want{$_}, $want{$_}, defined $got{$_} ? sprintf("0x%08x", $got{$_}) : "nothing"; $bad++; }
  exit($bad ? 1 : 0);' "$base/src/main/java/ru/solrilor/notifications/R.java" "$app_r"
