#!/usr/bin/env python3
"""Build step (exec-maven-plugin, generate-sources): puts the AARs' classes on the class path,
rewrites their resources for Debian's aapt, links them with src/main/res into the R classes and
target/resources.apk, and writes the test_config.properties through which Robolectric finds the app."""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
framework = "/usr/share/android-framework-res/framework-res.apk"

if not shutil.which("aapt") or not os.path.exists(framework):
    subprocess.run(["apt-get", "update", "-qq"], check=False)
    subprocess.run(["apt-get", "install", "-y", "-qq", "aapt", "android-framework-res"], check=True)

classes = os.path.join(target, "classes")
libres = os.path.join(target, "aar-res")
shutil.rmtree(libres, ignore_errors=True)
os.makedirs(classes, exist_ok=True)

def rewrite_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    def styleable(m):
        seen = set()
        def attr(t):
            tag = t.group(0)
            name = re.search(r'name="([^"]+)"', tag).group(1)
            if tag.endswith("/>"):
                if name in seen:
                    return ""
                seen.add(name)
            if name == "android:lStar":
                return '<attr name="android_lStar" format="float"/>'
            if name.startswith("android:"):
                tag = re.sub(r'\s+format="[^"]*"', "", tag)
            return tag
        return re.sub(r"<attr\b[^>]*>", attr, m.group(0))
    return re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)

packages = []
for aar in sorted(glob.glob(os.path.join(target, "aar", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        if "classes.jar" in names:
            jar = os.path.join(target, "aar-jars", name + ".jar")
            os.makedirs(os.path.dirname(jar), exist_ok=True)
            with open(jar, "wb") as f:
                f.write(z.read("classes.jar"))
            with zipfile.ZipFile(jar) as j:
                j.extractall(classes, [n for n in j.namelist() if n.endswith(".class")])
        manifest = z.read("AndroidManifest.xml").decode() if "AndroidManifest.xml" in names else ""
        m = re.search(r'package="([^"]+)"', manifest)
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if not m or not res:
            continue
        packages.append(m.group(1))
        out = os.path.join(libres, name)
        for n in res:
            folder = n.split("/")[1]
            v = re.search(r"-v(\d+)", folder)
            if v and int(v.group(1)) >= 31:
                continue
            dest = os.path.join(out, n)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            data = z.read(n)
            if n.endswith(".xml"):
                text = data.decode("utf-8")
                if folder.startswith("values"):
                    text = rewrite_values(text)
                else:
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode("utf-8")
            with open(dest, "wb") as f:
                f.write(data)

# material's <macro>: drop the declarations, put their values where they are used
macros = {}
xmls = glob.glob(os.path.join(libres, "*", "res", "**", "*.xml"), recursive=True)
for path in xmls:
    text = open(path, encoding="utf-8").read()
    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
        macros[m.group(1)] = m.group(2)
if macros:
    for path in xmls:
        text = open(path, encoding="utf-8").read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], new)
        if new != text:
            open(path, "w", encoding="utf-8").write(new)

rdir = os.path.join(target, "generated-sources", "r")
shutil.rmtree(rdir, ignore_errors=True)
os.makedirs(rdir)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
       "-S", os.path.join(base, "src/main/res")]
for d in sorted(glob.glob(os.path.join(libres, "*", "res"))):
    cmd += ["-S", d]
cmd += ["-I", framework, "-J", rdir, "-F", os.path.join(target, "resources.apk")]
assets = os.path.join(base, "src/main/assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
if packages:
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
r = subprocess.run(cmd)
if r.returncode:
    sys.exit(r.returncode)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
    f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.apk"))
    f.write("android_custom_package=com.zenrotia.my_memo\n")
