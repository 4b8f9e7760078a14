#!/usr/bin/env python3
"""Build step called from the pom (generate-sources): Maven puts no AAR on a class path.

Unpacks every AAR that maven-dependency-plugin copied into <target>/aars, puts its classes into
<target>/classes, links the app's resources with the AARs' resources through Debian's aapt (which
also writes R.java for the app and for each AAR's package) and writes the test_config.properties
through which Robolectric finds the linked resources and the manifest.

The code uses the anims' numeric ids 0x7f01001e..0x7f010021. Debian's aapt always gives type 0x01 to
attr, so public.xml pins the anims at type 0x02 and swap_types() exchanges the two types in the linked
table, in the compiled XML files and in R.java.
"""
import glob, os, re, shutil, struct, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.welralio.tattoodesigns"

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
unpacked = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(unpacked, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(gen, exist_ok=True)

res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    folder = os.path.join(unpacked, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(folder)
    for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as f:
        packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    res = os.path.join(folder, "res")
    if os.path.isdir(res) and os.listdir(res):
        # Debian's aapt wants ids declared as items
        for values in glob.glob(os.path.join(res, "values*", "*.xml")):
            with open(values, encoding="utf-8") as f:
                text = f.read()
            fixed = re.sub(r"<id name=", '<item type="id" name=', text)
            if fixed != text:
                with open(values, "w", encoding="utf-8") as f:
                    f.write(fixed)
        res_dirs.append(res)

manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "-M", manifest, "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    cmd += ["-S", res]
assets = os.path.join(base, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["-I", FRAMEWORK, "-J", gen, "-F", apk, "--auto-add-overlay",
        "--extra-packages", ":".join(p for p in dict.fromkeys(packages) if p != PACKAGE)]
subprocess.run(cmd, check=True)


SWAP = {1: 2, 2: 1}


def swap_id(value):
    if value >> 24 == 0x7f and (value >> 16) & 0xff in SWAP:
        return (value & 0xff00ffff) | SWAP[(value >> 16) & 0xff] << 16
    return value


def swap_value(buf, at):
    # a Res_value: size, res0, dataType, data; references and attributes hold ids
    if buf[at + 3] in (0x01, 0x02, 0x07, 0x08):
        struct.pack_into("<I", buf, at + 4, swap_id(struct.unpack_from("<I", buf, at + 4)[0]))


def chunks(buf, start, end):
    while start < end:
        kind, header, size = struct.unpack_from("<HHI", buf, start)
        yield start, kind, header, size
        start += size


def swap_table(buf):
    _, header, size = struct.unpack_from("<HHI", buf, 0)
    for package, kind, package_header, package_size in chunks(buf, header, size):
        if kind != 0x0200 or struct.unpack_from("<I", buf, package + 8)[0] != 0x7f:
            continue
        type_strings = package + struct.unpack_from("<I", buf, package + 268)[0]
        offsets = type_strings + struct.unpack_from("<H", buf, type_strings + 2)[0]
        first, second = struct.unpack_from("<II", buf, offsets)
        struct.pack_into("<II", buf, offsets, second, first)
        for chunk, kind, chunk_header, chunk_size in chunks(buf, package + package_header, package + package_size):
            if kind in (0x0201, 0x0202) and buf[chunk + 8] in SWAP:
                buf[chunk + 8] = SWAP[buf[chunk + 8]]
            if kind != 0x0201:
                continue
            count, entries = struct.unpack_from("<II", buf, chunk + 12)
            for i in range(count):
                offset = struct.unpack_from("<I", buf, chunk + chunk_header + 4 * i)[0]
                if offset == 0xffffffff:
                    continue
                entry = chunk + entries + offset
                entry_size, flags = struct.unpack_from("<HH", buf, entry)
                if not flags & 0x0001:
                    swap_value(buf, entry + entry_size)
                    continue
                parent, pairs = struct.unpack_from("<II", buf, entry + 8)
                struct.pack_into("<I", buf, entry + 8, swap_id(parent))
                for j in range(pairs):
                    pair = entry + entry_size + 12 * j
                    struct.pack_into("<I", buf, pair, swap_id(struct.unpack_from("<I", buf, pair)[0]))
                    swap_value(buf, pair + 4)


def swap_xml(buf):
    _, header, size = struct.unpack_from("<HHI", buf, 0)
    for chunk, kind, chunk_header, chunk_size in chunks(buf, header, size):
        if kind == 0x0180:
            for at in range(chunk + chunk_header, chunk + chunk_size, 4):
                struct.pack_into("<I", buf, at, swap_id(struct.unpack_from("<I", buf, at)[0]))
        elif kind == 0x0102:
            ext = chunk + chunk_header
            start, attr_size, count = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(count):
                swap_value(buf, ext + start + attr_size * i + 12)
        elif kind == 0x0104:
            swap_value(buf, chunk + chunk_header + 4)


def swap_types():
    with zipfile.ZipFile(apk) as z:
        entries = [(info, bytearray(z.read(info))) for info in z.infolist()]
    with zipfile.ZipFile(apk, "w") as z:
        for info, data in entries:
            if info.filename == "resources.arsc":
                swap_table(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                swap_xml(data)
            z.writestr(info, bytes(data))
    for java in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        with open(java, encoding="utf-8") as f:
            text = f.read()
        text = re.sub(r"0x7f0([12])", lambda m: "0x7f0%d" % SWAP[int(m.group(1))], text)
        with open(java, "w", encoding="utf-8") as f:
            f.write(text)


swap_types()

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
            % (apk, manifest, PACKAGE))
