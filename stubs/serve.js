// Starts the three stand-ins for the app's servers on loopback: the backend (8781), the geocoder (8782) and the
// IP lookup (8783). Ports: VELDEZA_BACKEND_PORT, VELDEZA_PHOTON_PORT, VELDEZA_IPGEO_PORT. Ctrl-C stops them.
const http = require('http');
const env = process.env;
for (const [name, port] of [['backend', env.VELDEZA_BACKEND_PORT || 8781], ['photon', env.VELDEZA_PHOTON_PORT || 8782], ['ipgeo', env.VELDEZA_IPGEO_PORT || 8783]]) {
  const handle = require(`./${name}.js`);
  http.createServer((req, res) => {
    let body = '';
    req.on('data', c => { body += c; });
    req.on('end', () => {
      const send = (code, data, type = 'application/json') => {
        res.writeHead(code, { 'Content-Type': type });
        res.end(Buffer.isBuffer(data) ? data : JSON.stringify(data));
      };
      try { handle(req, new URL(req.url, `http://${req.headers.host}`), body, send); } catch (e) { send(400, { message: String(e.message) }); }
    });
  }).listen(port, '127.0.0.1', () => console.log(`${name} stand-in on http://127.0.0.1:${port}`));
}
