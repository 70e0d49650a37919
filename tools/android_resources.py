#!/usr/bin/env python3
"""The Android part of the Maven build, run in generate-resources after the AARs are copied
to target/aar/main (compile scope) and target/aar/test (all scopes):
- puts each AAR's classes.jar and libs/*.jar on the class path (target/classes, or
  target/test-classes for test-only AARs);
- links src/main/res with every AAR's res by Debian's aapt against its framework-res.apk
  (API 29) into target/resources.ap_, after rewriting what aapt 1 cannot read;
- fails when an id of the hand-written cn.bd.wap.R differs from aapt's;
- compiles one R class per library, with its R.txt symbols and the merged ids;
- writes com/android/tools/test_config.properties, which Robolectric reads."""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = os.path.abspath('target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.abspath('src/main/AndroidManifest.xml')


def framework_attrs():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True, check=True).stdout
    return set(re.findall(r' android:attr/(\w+):', dump))


def rewrite_res(src, dst, known):
    """Copies an AAR's res, rewritten so that aapt 1 and the API 29 framework take it."""
    os.makedirs(dst, exist_ok=True)
    for path in glob.glob(f'{src}/**/*', recursive=True):
        out = os.path.join(dst, os.path.relpath(path, src))
        if os.path.isdir(path):
            os.makedirs(out, exist_ok=True)
            continue
        if not path.endswith('.xml'):
            shutil.copyfile(path, out)
            continue
        text = open(path, encoding='utf-8').read()
        text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r'<attr \1', text)
        text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
        text = re.sub(r'<item\s+name="android:(\w+)"[^>]*?(/>|>.*?</item>)',
                      lambda m: '' if m.group(1) not in known else m.group(0), text, flags=re.S)
        text = re.sub(r'<attr\s+name="android:(\w+)"\s*/>', lambda m: '' if m.group(1) not in known else m.group(0), text)
        text = re.sub(r'\sandroid:(\w+)="[^"]*"', lambda m: '' if m.group(1) not in known else m.group(0), text)
        if '/layout' in out:
            text = text.replace('"@id/', '"@+id/')
        open(out, 'w', encoding='utf-8').write(text)


def parse_r(java):
    """Maps (type, name) to an int or a list of ints, from a generated R.java."""
    values = {}
    for _, kind, body in re.findall(r'^( *)public static final class (\w+) \{(.*?)\n\1\}', java, flags=re.S | re.M):
        for name, value in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', body):
            values[(kind, name)] = int(value, 0)
        for name, items in re.findall(r'int\[\] (\w+)\s*=\s*\{([^}]*)\};', body):
            values[(kind, name)] = [int(v, 0) for v in items.replace(',', ' ').split()]
    return values


def library_r(package, lines, merged):
    classes = {}
    for line in lines:
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        java_type, kind, name, value = parts
        value = merged.get((kind, name), value)
        if isinstance(value, list):
            value = '{ ' + ', '.join(hex(v) for v in value) + ' }'
        elif isinstance(value, int):
            value = hex(value)
        classes.setdefault(kind, {})[name] = f'    public static final {java_type} {name} = {value};'
    body = ''.join(f'  public static final class {kind} {{\n' + '\n'.join(fields.values()) + '\n  }\n'
                   for kind, fields in classes.items())
    return f'package {package};\n\npublic final class R {{\n{body}}}\n'


def main():
    main_aars = sorted(glob.glob(f'{TARGET}/aar/main/*.aar'))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(f'{TARGET}/aar/test/*.aar')) if os.path.basename(a) not in main_names]
    known = framework_attrs()
    res_dirs, libraries = [], {}
    shutil.rmtree(f'{TARGET}/aar/x', ignore_errors=True)
    for aar, classes in [(a, 'classes') for a in main_aars] + [(a, 'test-classes') for a in test_aars]:
        name = os.path.basename(aar)[:-4]
        unpacked = f'{TARGET}/aar/x/{name}'
        with zipfile.ZipFile(aar) as z:
            z.extractall(unpacked)
        for jar in [f'{unpacked}/classes.jar'] + glob.glob(f'{unpacked}/libs/*.jar'):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as j:
                    j.extractall(f'{TARGET}/{classes}')
        if os.path.isdir(f'{unpacked}/res'):
            rewrite_res(f'{unpacked}/res', f'{unpacked}/res-aapt1', known)
            res_dirs += ['-S', f'{unpacked}/res-aapt1']
        r_txt = f'{unpacked}/R.txt'
        if os.path.exists(r_txt) and os.path.getsize(r_txt):
            package = re.search(r'package="([^"]+)"', open(f'{unpacked}/AndroidManifest.xml').read()).group(1)
            lines, _ = libraries.setdefault(package, ([], classes))
            lines += open(r_txt).read().splitlines()

    generated = f'{TARGET}/aapt-r'
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    os.makedirs(f'{TARGET}/assets', exist_ok=True)
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', MANIFEST, '-S', 'src/main/res', *res_dirs, '-I', FRAMEWORK,
                    '-F', f'{TARGET}/resources.ap_', '-J', generated], check=True)
    merged = parse_r(open(f'{generated}/cn/bd/wap/R.java').read())

    own = parse_r(open('src/main/java/cn/bd/wap/R.java').read())
    wrong = [f'{kind}.{name}: R.java {value:#x}, aapt {merged.get((kind, name), 0):#x}'
             for (kind, name), value in own.items() if merged.get((kind, name)) != value]
    if wrong:
        sys.exit('R.java and the resources disagree:\n' + '\n'.join(wrong))

    for classes in ('classes', 'test-classes'):
        sources = f'{TARGET}/aar/r-{classes}'
        shutil.rmtree(sources, ignore_errors=True)
        files = []
        for package, (lines, where) in libraries.items():
            if where != classes:
                continue
            path = f'{sources}/{package.replace(".", "/")}/R.java'
            os.makedirs(os.path.dirname(path), exist_ok=True)
            open(path, 'w').write(library_r(package, lines, merged))
            files.append(path)
        if files:
            subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', f'{TARGET}/{classes}', *files], check=True)

    config = f'{TARGET}/test-classes/com/android/tools'
    os.makedirs(config, exist_ok=True)
    with open(f'{config}/test_config.properties', 'w') as out:
        out.write(f'android_merged_manifest={MANIFEST}\n'
                  f'android_merged_assets={TARGET}/assets\n'
                  f'android_resource_apk={TARGET}/resources.ap_\n'
                  'android_custom_package=cn.bd.wap\n')


if __name__ == '__main__':
    main()
