#!/usr/bin/env python3
"""Gives resource types the ids that R.java holds, in an apk made by Debian's aapt.

aapt 1 always makes "attr" type 1, so the first real type gets 2. R.java (kept as it is) wants
drawable 0x7f01 and xml 0x7f02. This reorders the package's type-name pool, renumbers the type
chunks and the references in the compiled XML files; entry ids stay as they are.
Usage: pin-resource-ids.py APK TYPE=ID...
"""
import struct, sys, zipfile

renumber = {}

def patch(arsc, wanted):
    data = bytearray(arsc)
    _, header, _, _ = struct.unpack_from('<HHII', data, 0)
    at = header
    while at < len(data):
        kind, head, size = struct.unpack_from('<HHI', data, at)
        if kind == 0x0200:
            pool = at + struct.unpack_from('<I', data, at + 268)[0]
            count, _, flags, start = struct.unpack_from('<IIII', data, pool + 8)
            offsets = list(struct.unpack_from('<%dI' % count, data, pool + 28))
            names = []
            for offset in offsets:
                text = pool + start + offset
                if flags & 0x100:
                    length = data[text + 1] & 0x7f
                    names.append(bytes(data[text + 2:text + 2 + length]).decode())
                else:
                    length = struct.unpack_from('<H', data, text)[0]
                    names.append(bytes(data[text + 2:text + 2 + 2 * length]).decode('utf-16-le'))
            order = sorted(range(count), key=lambda i: (wanted.get(names[i], 1000 + i)))
            for name, id in wanted.items():
                if order.index(names.index(name)) + 1 != id:
                    sys.exit('cannot give %s the id %d' % (name, id))
            struct.pack_into('<%dI' % count, data, pool + 28, *[offsets[i] for i in order])
            renumber.update({old + 1: order.index(old) + 1 for old in range(count)})
            chunk = at + head
            while chunk < at + size:
                kind2, _, size2 = struct.unpack_from('<HHI', data, chunk)
                if kind2 in (0x0201, 0x0202):
                    data[chunk + 8] = renumber[data[chunk + 8]]
                chunk += size2
        at += size
    return bytes(data)

def patch_xml(xml):
    data = bytearray(xml)
    at = struct.unpack_from('<H', data, 2)[0]
    while at < len(data):
        kind, head, size = struct.unpack_from('<HHI', data, at)
        if kind == 0x0102:
            start, width, count = struct.unpack_from('<HHH', data, at + head + 8)
            for i in range(count):
                value = at + head + start + i * width + 12
                if data[value + 3] == 0x01 and data[value + 7] == 0x7f:
                    data[value + 6] = renumber.get(data[value + 6], data[value + 6])
        at += size
    return bytes(data)

apk = sys.argv[1]
wanted = {pair.split('=')[0]: int(pair.split('=')[1], 0) for pair in sys.argv[2:]}
with zipfile.ZipFile(apk) as source:
    items = [(info, source.read(info)) for info in source.infolist()]
with zipfile.ZipFile(apk, 'w') as target:
    arsc = [patch(body, wanted) for info, body in items if info.filename == 'resources.arsc']
    for info, body in items:
        if info.filename == 'resources.arsc': body = arsc[0]
        elif info.filename.endswith('.xml') and body[:2] == b'\x03\x00': body = patch_xml(body)
        target.writestr(info, body)
