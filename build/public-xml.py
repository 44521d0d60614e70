#!/usr/bin/env python3
"""Writes values/public.xml for aapt: every resource that src/main/res defines keeps the number that the
committed R.java gives it. Usage: public-xml.py R.java res-dir out-dir"""
import glob, os, re, sys
r_java, res, out = sys.argv[1:4]
numbers, kind = {}, None
for line in open(r_java):
	m = re.search(r'class (\w+) \{', line)
	if m:
		kind = m.group(1)
	m = re.search(r'static final int (\w+) = (\d+);', line)
	if m and kind != 'styleable':
		numbers[(kind, m.group(1))] = int(m.group(2))
defined = set()
values = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}
for path in glob.glob(os.path.join(res, '*', '*')):
	folder = os.path.basename(os.path.dirname(path)).split('-')[0]
	if folder != 'values':
		defined.add((folder, os.path.basename(path).split('.')[0]))
	if not path.endswith('.xml'):
		continue
	text = open(path, encoding='utf-8').read()
	defined.update(('id', n) for n in re.findall(r'@\+id/(\w+)', text))
	if folder != 'values':
		continue
	for tag, attrs in re.findall(r'<([\w-]+)((?:\s+[\w:]+="[^"]*")*)\s*/?>', text):
		name, typ = re.search(r'name="(\w+)"', attrs), re.search(r'type="(\w+)"', attrs)
		tag = typ.group(1) if tag == 'item' and typ else values.get(tag, tag)
		if name and tag:
			defined.add((tag, name.group(1)))
os.makedirs(os.path.join(out, 'values'), exist_ok=True)
with open(os.path.join(out, 'values', 'public.xml'), 'w') as f:
	f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
	for kind, name in sorted(defined & set(numbers)):
		if kind == 'id':
			f.write('\t<item type="id" name="%s"/>\n' % name)
		f.write('\t<public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, numbers[(kind, name)]))
	f.write('</resources>\n')
