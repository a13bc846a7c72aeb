#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: each resource that src/main/res defines keeps the number
that the first commit's R classes give it. Run from the project's root after adding resources."""
import glob, os, re

R_FILES = ['com/solviria/app/R.java', 'com/solviria/app/reader/R.java',
           'com/solviria/app/resource/R.java', 'com/solviria/feature/valnetro/impl/R.java']
numbers = {}
for f in R_FILES:
    kind = None
    for line in open(os.path.join('src/main/java', f), encoding='utf-8'):
        m = re.search(r'public static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'int (\w+) = (\d+);', line)
        # anim: its type (0x01) is where aapt 1 wants attr, so anims keep aapt's numbers (code reads them from aapt's R)
        if m and kind and kind not in ('styleable', 'anim'):
            numbers[(kind, m.group(1))] = int(m.group(2))

defined = set()
for path in glob.glob('src/main/res/*/*'):
    folder, name = path.split('/')[-2], os.path.basename(path)
    if name == 'public.xml':
        continue
    kind = folder.split('-')[0]
    text = open(path, encoding='utf-8', errors='replace').read() if path.endswith('.xml') else ''
    if kind != 'values':
        defined.add((kind, name.split('.')[0]))
    for m in re.finditer(r'<(\w[\w-]*)\s[^>]*?name="([^"]+)"(?:[^>]*?type="(\w+)")?', text):
        tag, res, typ = m.groups()
        if kind == 'values':
            tag = {'item': typ, 'declare-styleable': None, 'string-array': 'array',
                   'integer-array': 'array'}.get(tag, tag)
            if tag:
                defined.add((tag, res))
    for m in re.finditer(r'@\+id/(\w+)', text):
        defined.add(('id', m.group(1)))

rows = sorted((k, n, v) for (k, n), v in numbers.items() if (k, n) in defined)
with open('src/main/res/values/public.xml', 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin-ids.py. -->\n<resources>\n')
    for k, n, v in rows:
        out.write(f'    <public type="{k}" name="{n}" id="0x{v:08x}" />\n')
    out.write('</resources>\n')
print(f'{len(rows)} resources pinned')
