// Stand-in for the app's Supabase-style backend: email/password auth and PostgREST-style reads, rows from
// backend-data.json, new accounts in memory. As the billing stand-in it holds no paid subscription.
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'backend-data.json'), 'utf8'));
const KEY = process.env.VELDEZA_STUB_KEY || 'anon-key';
const sessions = new Map();   // access token -> account

function session(account) {
  const token = crypto.randomBytes(16).toString('hex');
  sessions.set(token, account);
  return { access_token: token, token_type: 'bearer', expires_in: 3600, refresh_token: crypto.randomBytes(16).toString('hex'),
    user: { id: account.id, email: account.email } };
}

// Each table's rows as the caller may see them: profiles and subscriptions only the signed-in user's own.
function table(name, user, self) {
  switch (name) {
    case 'app_config': return data.app_config.map(r => ({ ...r, logo_url: r.logo_url.replace('{self}', self) }));
    case 'plans': return data.plans;
    case 'profiles': return data.accounts.filter(a => user && a.id === user.id).map(a => ({ id: a.id, email: a.email, disabled: !!a.disabled }));
    case 'subscriptions': return data.subscriptions.filter(s => user && s.user_id === user.id);
    default: return null;
  }
}

module.exports = (req, url, body, send) => {
  if (url.pathname === '/logo.png') return send(200, fs.readFileSync(path.join(__dirname, 'logo.png')), 'image/png');
  if (req.headers.apikey !== KEY) return send(401, { message: 'Invalid API key' });
  const self = `http://${req.headers.host}`;
  if (url.pathname === '/auth/v1/signup' && req.method === 'POST') {
    const { email = '', password = '' } = JSON.parse(body || '{}');
    if (!email.trim() || !password) return send(400, { msg: 'An email and a password are required' });
    if (password.length < 6) return send(422, { msg: 'Password should be at least 6 characters' });
    if (data.accounts.some(a => a.email === email)) return send(422, { msg: 'User already registered' });
    const account = { id: crypto.randomUUID(), email, password, disabled: false };
    data.accounts.push(account);
    return send(200, session(account));
  }
  if (url.pathname === '/auth/v1/token' && req.method === 'POST' && url.searchParams.get('grant_type') === 'password') {
    const { email = '', password = '' } = JSON.parse(body || '{}');
    if (!email.trim()) return send(400, { error: 'invalid_request', error_description: 'An email is required' });
    const account = data.accounts.find(a => a.email === email && a.password === password);
    if (!account) return send(400, { error: 'invalid_grant', error_description: 'Invalid login credentials' });
    return send(200, session(account));
  }
  const m = url.pathname.match(/^\/rest\/v1\/(\w+)$/);
  if (m && req.method === 'GET') {
    const user = sessions.get((req.headers.authorization || '').replace(/^Bearer /, ''));
    let rows = table(m[1], user, self);
    if (!rows) return send(404, { message: `relation "${m[1]}" does not exist` });
    let columns = null;
    for (const [k, v] of url.searchParams) {
      if (k === 'select') { columns = v === '*' ? null : v.split(','); continue; }
      if (!v.startsWith('eq.')) return send(400, { message: `unsupported filter ${k}=${v}` });
      rows = rows.filter(r => String(r[k]) === v.slice(3));
    }
    return send(200, columns ? rows.map(r => Object.fromEntries(columns.map(c => [c, r[c]]))) : rows);
  }
  send(404, { message: 'not found' });
};
