// The message of the error page sys_stat.htm; status is F, the code, ';' and the page
function showSys_STAT(status, par, root, erret, timeout) {
	var code = status.substring(1, status.indexOf(';'));
	var text = {
		'802': 'You are not logged in.',
		'901': 'A server error occurred.',
		'902': 'The server did not answer in time.',
		'903': 'The server could not be reached.',
		'904': 'The page could not be read.',
		'905': 'Too many sessions, please try again later.',
		'909': 'An unknown error occurred.'
	}[code] || 'The server answered with status ' + code + '.';
	document.write('<p id="sys_stat">' + text + '</p>');
}
