#!/bin/sh
# Run inside a release directory: checks manifest.md5 with manifest.md5.md5, then every file that
# manifest.md5 lists. Exits non-zero on any mismatch or missing file.
cd "$(dirname "$0")" || exit 1
md5sum -c manifest.md5.md5 || { echo "manifest.md5 is damaged"; exit 1; }
md5sum -c manifest.md5 || { echo "release verification FAILED"; exit 1; }
echo "release verified"
