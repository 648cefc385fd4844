// Stand-in for the public IP lookup: answers GET / with the caller's own address and the place that ip-ranges.json
// gives for it, in the shape Backend.fetchIpGeo reads; success false for an address that the table lacks.
const fs = require('fs');
const path = require('path');
const ranges = JSON.parse(fs.readFileSync(path.join(__dirname, 'ip-ranges.json'), 'utf8'));

const toInt = ip => ip.split('.').reduce((n, part) => n * 256 + Number(part), 0);
function inRange(ip, cidr) {
  const [base, bits] = cidr.split('/');
  const size = 2 ** (32 - Number(bits));
  return Math.floor(toInt(ip) / size) === Math.floor(toInt(base) / size);
}

module.exports = (req, url, body, send) => {
  let ip = req.socket.remoteAddress.replace(/^::ffff:/, '');
  if (ip === '::1') ip = '127.0.0.1';
  const r = /^\d+\.\d+\.\d+\.\d+$/.test(ip) && ranges.find(x => inRange(ip, x.cidr));
  if (!r) return send(200, { ip, success: false, message: 'address not in the table' });
  send(200, { ip, success: true, country: r.country, country_code: r.country_code, city: r.city,
    connection: { timezone: r.timezone, isp: r.isp } });
};
