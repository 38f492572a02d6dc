#!/usr/bin/env python3
"""Resource step of the build: unpacks the AARs (their classes.jar into the classes folder, since javac
and surefire cannot read an .aar), then Debian's aapt (aapt 1) makes R.java for the app and every
library package, and the resource apk Robolectric reads.

usage: aapt_res.py <dir of the .aar files> <target dir> <classes dir>

The AARs' resources are written for aapt 2; their copies are rewritten so that aapt 1 takes them."""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
NEW_QUALIFIER = re.compile(r'-v(\d+)$')


def rewrite_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
    # android:lStar is newer than the framework aapt knows: keep the styleable field under another name
    if 'android:lStar' in text:
        text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
        text = re.sub(r'<item name="android:lStar">[^<]*</item>', '', text)
        if '<attr name="android_lStar" format' not in text:
            text = text.replace('</resources>', '<attr name="android_lStar" format="string"/>\n</resources>', 1)
    return text


def rewrite(res, macros):
    for folder in os.listdir(res):
        m = NEW_QUALIFIER.search(folder)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
    for folder in os.listdir(res):
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if not name.endswith('.xml'):
                continue
            with open(path, encoding='utf-8') as f:
                text = f.read()
            for macro, value in macros.items():
                text = text.replace('@macro/' + macro, value)
            if folder.startswith('values'):
                text = rewrite_values(text)
            text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
            if folder.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            with open(path, 'w', encoding='utf-8') as f:
                f.write(text)


def macros_of(res):
    macros = {}
    for folder in os.listdir(res):
        if folder.startswith('values'):
            for name in os.listdir(os.path.join(res, folder)):
                with open(os.path.join(res, folder, name), encoding='utf-8') as f:
                    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    return macros


def unpack(aar_files, target, classes):
    aars = os.path.join(target, 'aars-unpacked')
    os.makedirs(classes, exist_ok=True)
    for name in sorted(os.listdir(aar_files)):
        folder = os.path.join(aars, name[:-4])
        if not name.endswith('.aar') or os.path.isdir(folder):
            continue
        with zipfile.ZipFile(os.path.join(aar_files, name)) as aar:
            aar.extractall(folder)
        if os.path.isdir(os.path.join(folder, 'res')):
            rewrite(os.path.join(folder, 'res'), macros_of(os.path.join(folder, 'res')))
        libs = os.path.join(folder, 'libs')
        jars = [os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else []
        for jar in [os.path.join(folder, 'classes.jar')] + jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as j:
                    j.extractall(classes, [n for n in j.namelist() if not n.startswith('META-INF/')])
    return aars


def main(aar_files, target, classes):
    aars = unpack(aar_files, target, classes)
    res_dirs, packages = [], []
    for aar in sorted(os.listdir(aars)):
        manifest = os.path.join(aars, aar, 'AndroidManifest.xml')
        if not os.path.isfile(manifest):
            continue
        with open(manifest, encoding='utf-8') as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        res = os.path.join(aars, aar, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
    gen = os.path.join(target, 'generated-sources', 'r')
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '-J', gen, '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
    for res in res_dirs:
        cmd += ['-S', res]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    cmd += ['--auto-add-overlay', '--extra-packages', ':'.join(sorted(set(packages))),
            '-I', FRAMEWORK, '-F', os.path.join(target, 'app.ap_')]
    subprocess.run(cmd, check=True)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2], sys.argv[3])
