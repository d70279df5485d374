#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): what the Android Gradle plugin would do for this app.

  prepare-android.py <target dir>

1. Unpacks each AAR that dependency:copy put in target/aars/{main,test}: its classes.jar and libs/*.jar
   go to target/classes (test AARs: target/test-classes), META-INF/*.kotlin_module kept.
2. Links src/main/res with every AAR's res through aapt v1 against Debian's framework-res.apk: the app's
   R goes to target/generated-sources/r, the resource table to target/resources.ap_ (Robolectric reads it).
3. Writes an R class in each AAR's package whose fields point at the app's R, as Gradle's
   non-transitive R classes would.
"""
import os, re, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
out_r = os.path.join(target, "generated-sources", "r")
work = os.path.join(target, "aars", "unpacked")


def unpack_jar(data, dest):
    with zipfile.ZipFile(data) as z:
        for n in z.namelist():
            if n.endswith("/") or n.endswith("module-info.class"):
                continue
            if n.startswith("META-INF/") and not n.endswith(".kotlin_module"):
                continue
            z.extract(n, dest)


def fix_values(path):
    # aapt v1 reads neither <id name="x"/> nor attrs newer than framework-res (API 29).
    text = open(path, encoding="utf-8").read()
    new = re.sub(r"<id name=", '<item type="id" name=', text)
    new = re.sub(r'<attr name="android:lStar"\s*/>', "", new)
    if new != text:
        open(path, "w", encoding="utf-8").write(new)


libraries = []  # (package, unpacked dir)
for scope, classes in (("main", "classes"), ("test", "test-classes")):
    src = os.path.join(target, "aars", scope)
    for name in sorted(os.listdir(src)) if os.path.isdir(src) else []:
        if not name.endswith(".aar"):
            continue
        aar = os.path.join(src, name)
        dest = os.path.join(work, name[:-4])
        stamp = os.path.join(dest, ".done")
        if not os.path.exists(stamp):
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest)
                for n in z.namelist():
                    if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                        unpack_jar(os.path.join(dest, n), os.path.join(target, classes))
            for root, _, files in os.walk(os.path.join(dest, "res")):
                if os.path.basename(root).startswith("values"):
                    for f in files:
                        fix_values(os.path.join(root, f))
            open(stamp, "w").close()
        manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
        libraries.append((re.search(r'package="([^"]+)"', manifest).group(1), dest))

os.makedirs(out_r, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
       "-S", os.path.join(base, "src/main/res")]
for _, dest in libraries:
    if os.path.isdir(os.path.join(dest, "res")):
        cmd += ["-S", os.path.join(dest, "res")]
cmd += ["-J", out_r, "-F", os.path.join(target, "resources.ap_")]
subprocess.run(cmd, check=True)

# Names the app's R holds, per resource type.
app_r = open(os.path.join(out_r, "it/agap/imum2/R.java"), encoding="utf-8").read()
have = {}
for m in re.finditer(r"public static final class (\w+) \{(.*?)\n    \}", app_r, re.S):
    have[m.group(1)] = set(re.findall(r"public static final int(?:\[\])? (\w+)", m.group(2)))

fields = {}  # package -> type -> {name: java type}
for package, dest in libraries:
    r_txt = os.path.join(dest, "R.txt")
    if package == "it.agap.imum2" or not os.path.exists(r_txt):
        continue
    for line in open(r_txt, encoding="utf-8"):
        parts = line.split()
        if len(parts) < 3:
            continue
        jtype, rtype, name = parts[0], parts[1], parts[2]
        app_name = name
        if "_android_lStar" in name and name not in have.get(rtype, ()):
            app_name = name.replace("_android_lStar", "_lStar")
        if app_name in have.get(rtype, ()):
            fields.setdefault(package, {}).setdefault(rtype, {})[name] = (jtype, app_name)

for package, types in fields.items():
    body = [f"package {package};\n", "public final class R {"]
    for rtype, names in sorted(types.items()):
        body.append(f"    public static final class {rtype} {{")
        for name, (jtype, app_name) in sorted(names.items()):
            body.append(f"        public static final {jtype} {name} = it.agap.imum2.R.{rtype}.{app_name};")
        body.append("    }")
    body.append("}\n")
    path = os.path.join(out_r, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w", encoding="utf-8").write("\n".join(body))
