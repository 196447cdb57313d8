#!/usr/bin/env python3
"""Copy AAR res/ dirs into OUT/<name>/res, rewriting aapt2-only syntax for Debian's aapt (v1):
  - values: <id name=x/> -> <item type="id" name=x/>; <macro> removed and @macro/ refs expanded everywhere;
    <dimen>NN%</dimen> -> <item type="dimen" format="fraction">; in <declare-styleable>: duplicate <attr> dropped,
    format/children of android:* attrs dropped
  - other xml: "@id/x" -> "@+id/x" (forward refs); inline <aapt:attr name="A"><X/></aapt:attr> -> sibling file,
    A="@type/name__inlineN"
usage: res-compat.py OUTDIR SRC_RES_DIR...   (prints the new res dirs, one a line)"""
import os, sys, shutil, re
import xml.dom.minidom as MD
AAPT = 'http://schemas.android.com/aapt'
MACROS = {}
def fix_values(path):
    doc = MD.parse(path); root = doc.documentElement; changed = False
    for el in list(root.childNodes):
        if el.nodeType == el.ELEMENT_NODE and el.tagName == 'macro':
            # aapt2-only <macro>: remember it, expand @macro/ refs later
            MACROS[el.getAttribute('name')] = ''.join(c.toxml() for c in el.childNodes).strip()
            root.removeChild(el); changed = True
        elif el.nodeType == el.ELEMENT_NODE and el.tagName == 'id':
            item = doc.createElement('item'); item.setAttribute('type', 'id'); item.setAttribute('name', el.getAttribute('name'))
            root.replaceChild(item, el); changed = True
        elif el.nodeType == el.ELEMENT_NODE and el.tagName == 'dimen' and (el.firstChild and el.firstChild.nodeValue or '').strip().endswith('%'):
            # aapt v1: "Fraction types not allowed" in <dimen>: declare it as a fraction-format dimen item
            item = doc.createElement('item'); item.setAttribute('type', 'dimen'); item.setAttribute('format', 'fraction')
            item.setAttribute('name', el.getAttribute('name')); item.appendChild(doc.createTextNode(el.firstChild.nodeValue.strip()))
            root.replaceChild(item, el); changed = True
        elif el.nodeType == el.ELEMENT_NODE and el.tagName == 'declare-styleable':
            seen = set()
            for a in list(el.childNodes):
                if a.nodeType == a.ELEMENT_NODE and a.tagName == 'attr':
                    n = a.getAttribute('name')
                    if n in seen: el.removeChild(a); changed = True
                    elif n.startswith('android:') and (a.hasAttribute('format') or a.childNodes):
                        # redefining a framework attr's format is an error for aapt v1
                        if a.hasAttribute('format'): a.removeAttribute('format')
                        for c in list(a.childNodes): a.removeChild(c)
                        changed = True
                    seen.add(n)
    if changed:
        with open(path, 'w', encoding='utf-8') as f: f.write(doc.toxml())
def fix_inline(path, rtype):
    doc = MD.parse(path); base = os.path.splitext(os.path.basename(path))[0]; n = [0]; made = []
    def walk(node):
        for ch in list(node.childNodes):
            if ch.nodeType != ch.ELEMENT_NODE: continue
            if ch.namespaceURI == AAPT or ch.tagName.endswith(':attr') and ch.tagName.startswith('aapt'):
                attr = ch.getAttribute('name')
                inner = [c for c in ch.childNodes if c.nodeType == c.ELEMENT_NODE][0]
                name = f'{base}__inline{n[0]}'; n[0] += 1
                sub = MD.Document(); imported = sub.importNode(inner, True)
                # carry namespace declarations from the root
                for k, v in doc.documentElement.attributes.items():
                    if k.startswith('xmlns') and k != 'xmlns:aapt' and not imported.hasAttribute(k): imported.setAttribute(k, v)
                sub.appendChild(imported)
                made.append((name, sub))
                node.removeChild(ch)
                node.setAttribute(attr, f'@{rtype}/{name}')
            else:
                walk(ch)
    walk(doc.documentElement)
    if doc.documentElement.hasAttribute('xmlns:aapt'): doc.documentElement.removeAttribute('xmlns:aapt')
    for name, sub in made:
        fix_inline_doc = os.path.join(os.path.dirname(path), name + '.xml')
        with open(fix_inline_doc, 'w', encoding='utf-8') as f: f.write(sub.toxml())
        fix_inline(fix_inline_doc, rtype)
    with open(path, 'w', encoding='utf-8') as f: f.write(doc.toxml())
def expand_macros(path):
    text = open(path, encoding='utf-8').read()
    if '@macro/' not in text: return
    for _ in range(10):
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: MACROS[m.group(1)], text)
        if new == text: break
        text = new
    with open(path, 'w', encoding='utf-8') as f: f.write(text)
def main():
    out = sys.argv[1]; dsts = []
    for src in sys.argv[2:]:
        name = os.path.basename(os.path.dirname(src.rstrip('/')))
        dst = os.path.join(out, name, 'res')
        if os.path.exists(dst): shutil.rmtree(dst)
        shutil.copytree(src, dst); dsts.append(dst)
        for d in os.listdir(dst):
            rtype = d.split('-')[0]
            for fn in os.listdir(os.path.join(dst, d)):
                p = os.path.join(dst, d, fn)
                if not fn.endswith('.xml'): continue
                if rtype == 'values': fix_values(p); continue
                text = open(p, encoding='utf-8').read()
                if '"@id/' in text:  # aapt v1 rejects forward @id refs: make them @+id
                    text = text.replace('"@id/', '"@+id/')
                    with open(p, 'w', encoding='utf-8') as f: f.write(text)
                if 'schemas.android.com/aapt' in text: fix_inline(p, rtype)
    if MACROS:
        for dst in dsts:
            for d in os.listdir(dst):
                for fn in os.listdir(os.path.join(dst, d)):
                    if fn.endswith('.xml'): expand_macros(os.path.join(dst, d, fn))
    for dst in dsts: print(dst)
main()
