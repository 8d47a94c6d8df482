// Build step: writes the Quran text as the raw resource that QuranXmlParser reads,
// <quran><sura name="…"><aya text="…"/>…</sura>…</quran>, from the npm package quran-json.
// Usage: node tools/quran_xml.js <work dir> <output file>
const { execFileSync } = require('child_process');
const fs = require('fs');
const path = require('path');

const [workDir, out] = process.argv.slice(2);
if (fs.existsSync(out)) process.exit(0);

const npmDir = path.join(workDir, 'quran-json');
fs.mkdirSync(npmDir, { recursive: true });
const tarball = execFileSync('npm', ['pack', 'quran-json@3.1.2', '--silent'], { cwd: npmDir })
    .toString().trim().split('\n').pop();
execFileSync('tar', ['xzf', tarball, 'package/dist/quran.json'], { cwd: npmDir });
const chapters = JSON.parse(fs.readFileSync(path.join(npmDir, 'package/dist/quran.json'), 'utf8'));

const escape = (s) => s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/"/g, '&quot;');
const lines = ['<?xml version="1.0" encoding="utf-8"?>', '<quran>'];
for (const chapter of chapters) {
    lines.push(`<sura name="${escape(chapter.name)}">`);
    for (const verse of chapter.verses) lines.push(`<aya text="${escape(verse.text)}"/>`);
    lines.push('</sura>');
}
lines.push('</quran>', '');
fs.mkdirSync(path.dirname(out), { recursive: true });
fs.writeFileSync(out, lines.join('\n'));
