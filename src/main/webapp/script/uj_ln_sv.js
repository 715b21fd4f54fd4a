// The message of the error page sys_stat.htm; status is F, the code, ';' and the page
function showSys_STAT(status, par, root, erret, timeout) {
	var code = status.substring(1, status.indexOf(';'));
	var text = {
		'802': 'Du \u00e4r inte inloggad.',
		'901': 'Ett fel uppstod i servern.',
		'902': 'Servern svarade inte i tid.',
		'903': 'Servern kunde inte n\u00e5s.',
		'904': 'Sidan kunde inte l\u00e4sas.',
		'905': 'F\u00f6r m\u00e5nga sessioner, f\u00f6rs\u00f6k igen senare.',
		'909': 'Ett ok\u00e4nt fel uppstod.'
	}[code] || 'Servern svarade med status ' + code + '.';
	document.write('<p id="sys_stat">' + text + '</p>');
}
