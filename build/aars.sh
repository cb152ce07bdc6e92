#!/usr/bin/env bash
# Explodes each AAR's classes.jar and libs/*.jar into the class folders: main-scope AARs into target/classes,
# AARs that only tests need into target/test-classes. Called by maven-antrun-plugin in the initialize phase.
set -euo pipefail
target=$1
explode() { # $1 aar folder, $2 class folder
  mkdir -p "$2"
  for aar in "$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    tmp=$(mktemp -d)
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' -d "$2"
    done
    rm -rf "$tmp"
  done
}
stamp=$target/aars/.exploded
[ -e "$stamp" ] && [ -z "$(find "$target/aars" -name '*.aar' -newer "$stamp")" ] && exit 0
explode "$target/aars/main" "$target/classes"
mkdir -p "$target/aars/test-only"
for dir in "$target"/aars/test/*/; do
  name=$(basename "$dir")
  [ -e "$target/aars/main/$name" ] || cp -r "$dir" "$target/aars/test-only/"
done
explode "$target/aars/test-only" "$target/test-classes"
touch "$stamp"
