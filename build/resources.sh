#!/usr/bin/env bash
# Unpacks the support library's AARs (copied to target/aars by the build) and makes R and the
# resource table with Debian's aapt. Run by Maven in generate-sources, from the project's root.
set -euo pipefail
t=target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() pkgs=()
for f in "$t"/aars/*.aar; do
	n=$(basename "$f" .aar)
	d="$t/aar/$n"
	rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
	# Robolectric's androidx.test:monitor serves the tests only
	case "$n" in androidx.test*) into="$t/test-classes" ;; *) into="$t/classes" ;; esac
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$into"
	if [ -d "$d/res" ] && [ "$into" = "$t/classes" ]; then
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	--extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
	$( [ -d src/main/assets ] && echo -A src/main/assets ) \
	-J "$t/generated-sources/r" -F "$t/resources.ap_"
