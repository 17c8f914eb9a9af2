#!/bin/sh
# STAND-IN written for this project: a local replacement of the maker's update site.
# It makes a static update site from the build (update-site.xml and one package zip: the
# updater plug-in at a higher version than the installed one) and serves it on 127.0.0.1
# with python3's http.server. The editor's start directory gets updater.properties (from this
# directory, copied by 002's build) whose site.main points here.
#
# Usage (after the build has laid out the start directory, e.g. `mvn -B -o package`):
#   stubs/update-site/serve.sh [build.dir]      (build.dir defaults to "target"; Ctrl+C stops)
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
BUILD_DIR=${1:-target}
PORT=8765
APP_ID=jp.drarelor.beitel.plugin.updater
APP_DIR="$HERE/../../001_treeeditor/$BUILD_DIR/editor/apps/$APP_ID"
SITE_DIR="$HERE/../$BUILD_DIR/update-site"

if [ ! -f "$APP_DIR/package.properties" ]; then
    echo "not built yet: $APP_DIR/package.properties (run the build first)" >&2
    exit 1
fi
mkdir -p "$SITE_DIR"
SITE_DIR=$(cd "$SITE_DIR" && pwd)

python3 - "$APP_DIR" "$SITE_DIR" "$APP_ID" <<'PY'
import os, re, sys, zipfile
app_dir, site_dir, app_id = sys.argv[1:4]
props = open(os.path.join(app_dir, "package.properties"), encoding="utf-8").read()
installed = re.search(r"^package\.version=(\S+)", props, re.M).group(1)
parts = installed.split(".")
parts[-1] = str(int(parts[-1]) + 1)
offered = ".".join(parts)
archive = "%s-%s.zip" % (app_id, offered)
for old in os.listdir(site_dir):
    if old.endswith(".zip"):
        os.remove(os.path.join(site_dir, old))
with zipfile.ZipFile(os.path.join(site_dir, archive), "w", zipfile.ZIP_DEFLATED) as z:
    for name in sorted(os.listdir(app_dir)):
        path = os.path.join(app_dir, name)
        if name == "package.properties":
            z.writestr(name, re.sub(r"^package\.version=\S+", "package.version=" + offered, props, flags=re.M).encode("utf-8"))
        elif os.path.isfile(path):
            z.write(path, name)
with open(os.path.join(site_dir, "update-site.xml"), "w", encoding="utf-8") as f:
    f.write("""<?xml version="1.0" encoding="UTF-8"?>
<!-- STAND-IN update site made by stubs/update-site/serve.sh -->
<update-site>
  <package-def id="%s" label="アップデート管理">
    <description>更新サイトとアプリケーションを管理するプラグイン</description>
  </package-def>
  <package id="%s" version="%s" archive="%s">
    <description>アップデート管理 %s (installed: %s)</description>
  </package>
</update-site>
""" % (app_id, app_id, offered, archive, offered, installed))
print("update site: %s (offers %s %s, installed %s)" % (site_dir, app_id, offered, installed))
PY

echo "serving http://127.0.0.1:$PORT/update-site.xml"
exec python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$SITE_DIR"
