'use strict';
// The document (its scan target, its pages, or an imported PDF) and the PDF that it writes: one
// page per scan, each JPEG embedded unchanged as a DCTDecode image.
(function (root) {
  const geometry = typeof module === 'object' && module.exports
    ? require('./page-geometry.js') : root.AffordGeometry;
  const MAX_PAGES = 30;
  // appendPdf takes at most 65,536 Base64 characters; 49,152 bytes encode to exactly that many.
  const CHUNK_BYTES = 49152;
  const COLOR_SPACES = { 1: 'DeviceGray', 3: 'DeviceRGB', 4: 'DeviceCMYK' };

  class ScanDocument {
    constructor() {
      // The lowercase UUID form that ScanFiles.validId accepts.
      this.target = crypto.randomUUID();
      this.pages = [];
      this.imported = null;
    }

    get free() {
      return MAX_PAGES - this.pages.length;
    }

    /** Refuses bytes that are not a JPEG before they become a page. */
    addPage(jpeg) {
      jpegSize(jpeg);
      this.pages.push({ jpeg });
    }

    /** The bytes to save: the imported PDF as it came, or a PDF of the scanned pages. */
    pdf() {
      return this.imported ? this.imported.bytes : writePdf(this.pages.map((page) => page.jpeg));
    }
  }

  /** Width, height and colour components from the JPEG's start-of-frame segment. */
  function jpegSize(bytes) {
    if (bytes[0] !== 0xff || bytes[1] !== 0xd8) throw new Error('Kein JPEG-Bild');
    let at = 2;
    while (at + 9 < bytes.length && bytes[at] === 0xff) {
      const marker = bytes[at + 1];
      if (marker === 0xff) { at++; continue; }
      // SOF0 to SOF15 carry the size; C4 (DHT), C8 (JPG) and CC (DAC) are other segments.
      if (marker >= 0xc0 && marker <= 0xcf && marker !== 0xc4 && marker !== 0xc8 && marker !== 0xcc) {
        return {
          height: (bytes[at + 5] << 8) | bytes[at + 6],
          width: (bytes[at + 7] << 8) | bytes[at + 8],
          components: bytes[at + 9],
        };
      }
      at += 2 + ((bytes[at + 2] << 8) | bytes[at + 3]);
    }
    throw new Error('JPEG-Bild ohne Größe');
  }

  function number(value) {
    return String(Math.round(value * 100) / 100);
  }

  /** A PDF with one page per JPEG; objects 1 and 2 are the catalog and the page tree. */
  function writePdf(jpegs) {
    const encoder = new TextEncoder();
    const parts = [];
    const offsets = [];
    let length = 0;
    const add = (part) => {
      const bytes = typeof part === 'string' ? encoder.encode(part) : part;
      parts.push(bytes);
      length += bytes.length;
    };
    const object = (id, ...body) => {
      offsets[id] = length;
      add(id + ' 0 obj\n');
      body.forEach(add);
      add('\nendobj\n');
    };
    add('%PDF-1.4\n');
    add(new Uint8Array([0x25, 0xe2, 0xe3, 0xcf, 0xd3, 0x0a]));
    object(1, '<< /Type /Catalog /Pages 2 0 R >>');
    object(2, '<< /Type /Pages /Kids [' + jpegs.map((jpeg, index) => 3 + 3 * index + ' 0 R').join(' ')
      + '] /Count ' + jpegs.length + ' >>');
    jpegs.forEach((jpeg, index) => {
      const id = 3 + 3 * index;
      const size = jpegSize(jpeg);
      const place = geometry.placeScan(size.width, size.height);
      const draw = 'q ' + number(place.width) + ' 0 0 ' + number(place.height) + ' '
        + number(place.x) + ' ' + number(place.y) + ' cm /Scan Do Q';
      object(id, '<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ' + number(place.pageWidth) + ' '
        + number(place.pageHeight) + '] /Resources << /XObject << /Scan ' + (id + 2)
        + ' 0 R >> >> /Contents ' + (id + 1) + ' 0 R >>');
      object(id + 1, '<< /Length ' + draw.length + ' >>\nstream\n' + draw + '\nendstream');
      object(id + 2, '<< /Type /XObject /Subtype /Image /Width ' + size.width + ' /Height '
        + size.height + ' /ColorSpace /' + COLOR_SPACES[size.components]
        + ' /BitsPerComponent 8 /Filter /DCTDecode /Length ' + jpeg.length + ' >>\nstream\n',
        jpeg, '\nendstream');
    });
    const start = length;
    add('xref\n0 ' + offsets.length + '\n0000000000 65535 f \n'
      + offsets.slice(1).map((offset) => String(offset).padStart(10, '0') + ' 00000 n \n').join('')
      + 'trailer\n<< /Size ' + offsets.length + ' /Root 1 0 R >>\nstartxref\n' + start + '\n%%EOF\n');
    const pdf = new Uint8Array(length);
    let at = 0;
    for (const part of parts) { pdf.set(part, at); at += part.length; }
    return pdf;
  }

  /** The Base64 chunks that appendPdf takes, each at most 65,536 characters. */
  function base64Chunks(bytes) {
    const chunks = [];
    for (let at = 0; at < bytes.length; at += CHUNK_BYTES) {
      const chunk = bytes.subarray(at, at + CHUNK_BYTES);
      let binary = '';
      for (let index = 0; index < chunk.length; index += 8192) {
        binary += String.fromCharCode.apply(null, chunk.subarray(index, index + 8192));
      }
      chunks.push(btoa(binary));
    }
    return chunks;
  }

  /** "Scan 2026-12-15.pdf": a name that startPdf accepts. */
  function defaultName(date) {
    const two = (value) => String(value).padStart(2, '0');
    return 'Scan ' + date.getFullYear() + '-' + two(date.getMonth() + 1) + '-' + two(date.getDate()) + '.pdf';
  }

  const api = { ScanDocument, writePdf, base64Chunks, defaultName };
  if (typeof module === 'object' && module.exports) module.exports = api;
  else root.AffordCore = api;
})(this);
