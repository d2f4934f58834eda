'use strict';
// The PDF that core.js with page-geometry.js writes, and the chunks that feed appendPdf.
const test = require('node:test');
const assert = require('node:assert');
const { writePdf, base64Chunks } = require('../../main/assets/web/core.js');

/** A JPEG's markers up to its frame header: SOI, an APP0 segment, SOF0 with the size, EOI. */
function jpeg(width, height) {
  return new Uint8Array([0xff, 0xd8, 0xff, 0xe0, 0x00, 0x04, 0x4a, 0x46,
    0xff, 0xc0, 0x00, 0x11, 0x08, height >> 8, height & 0xff, width >> 8, width & 0xff, 0x03,
    1, 0x22, 0, 2, 0x11, 1, 3, 0x11, 1, 0xff, 0xd9]);
}

test('writes one page per scan with valid cross references', () => {
  const pdf = Buffer.from(writePdf([jpeg(1200, 1600), jpeg(640, 480)])).toString('latin1');
  assert.match(pdf, /^%PDF-1\.4\n/);
  assert.match(pdf, /<< \/Type \/Pages \/Kids \[3 0 R 6 0 R\] \/Count 2 >>/);
  assert.strictEqual(pdf.match(/\/Type \/Page /g).length, 2);
  assert.match(pdf, /\/MediaBox \[0 0 595\.28 841\.89\][^]*\/MediaBox \[0 0 841\.89 595\.28\]/);
  assert.match(pdf, /\/Width 1200 \/Height 1600 \/ColorSpace \/DeviceRGB \/BitsPerComponent 8 \/Filter \/DCTDecode \/Length 29 >>/);
  assert.match(pdf, /\/Width 640 \/Height 480 /);

  const start = Number(pdf.match(/startxref\n(\d+)\n%%EOF\n$/)[1]);
  assert.strictEqual(pdf.slice(start, start + 9), 'xref\n0 9\n');
  const entries = pdf.slice(start + 9).split('trailer')[0].match(/.{20}/gs);
  assert.strictEqual(entries.length, 9);
  assert.strictEqual(entries[0], '0000000000 65535 f \n');
  entries.slice(1).forEach((entry, index) => {
    const offset = Number(entry.slice(0, 10));
    assert.ok(pdf.startsWith((index + 1) + ' 0 obj\n', offset), entry);
  });
  assert.match(pdf, /trailer\n<< \/Size 9 \/Root 1 0 R >>/);
});

test('cuts the PDF into Base64 chunks that appendPdf takes', () => {
  const bytes = new Uint8Array(150000).map((value, index) => index * 7);
  const chunks = base64Chunks(bytes);
  assert.deepStrictEqual(chunks.map((chunk) => chunk.length), [65536, 65536, 65536, 3392]);
  assert.deepStrictEqual(Buffer.concat(chunks.map((chunk) => Buffer.from(chunk, 'base64'))), Buffer.from(bytes));
});
