/* The page side of the client bridge: calls go to NineGameClient.invoke({clz, method, args});
   the client answers through NineGameClientJSBridge.callback(callbackId, {success, errMsg, data})
   and tells of its events through NineGameClientJSBridge.onNotification(type, data). */
var NineGameClientJSBridge = (function () {
    var seq = 0, pending = {};
    return {
        call: function (method, args, cb) {
            args = args || {};
            if (cb) { args.callbackId = 'cb' + (++seq); pending[args.callbackId] = cb; }
            if (window.NineGameClient) {
                NineGameClient.invoke(JSON.stringify({clz: 'NineGameClient', method: method, args: args}));
            }
        },
        callback: function (id, result) {
            var cb = pending[id];
            delete pending[id];
            if (cb) cb(result && result.success ? result.data : null, result);
        },
        onNotification: function (type, data) {
            if (window.onClientNotification) onClientNotification(type, data);
        }
    };
})();
function call(method, args, cb) { NineGameClientJSBridge.call(method, args, cb); }
function q(name) {
    var m = new RegExp('[?&]' + name + '=([^&#]*)').exec(location.search);
    return m ? decodeURIComponent(m[1].replace(/\+/g, ' ')) : '';
}
function esc(s) {
    return String(s == null ? '' : s).replace(/[&<>"']/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; });
}
/* Opens a page of the client by its page type (BusinessUtil.switchToPage). */
function openPage(pageType, params) { call('openPage', {pageType: pageType, params: params || {}}); }
function openGame(gameId, pkgName) {
    var p = {gameId: gameId};
    if (pkgName) p.pkgName = pkgName;
    openPage('game_detail', p);
}
/* Fills the list #id with one <li> per item, or a line saying it is empty. */
function render(id, items, fmt, empty) {
    var out = '';
    for (var i = 0; items && i < items.length; i++) out += '<li>' + fmt(items[i]) + '</li>';
    document.getElementById(id).innerHTML = out || '<li class="empty">' + esc(empty || '暂无内容') + '</li>';
}
function gameItem(g) {
    return '<a href="#" onclick="openGame(' + Number(g.gameId) + ',\'' + esc(g.packageName) + '\');return false">'
        + esc(g.packageName || ('#' + g.gameId)) + '</a>';
}
/* A list of games from a bridge call (getInstallGame, getFollowApps) into #id. */
function loadGames(id, method, filter, empty) {
    call(method, {}, function (list) {
        var shown = [];
        for (var i = 0; list && i < list.length; i++) if (!filter || filter(list[i])) shown.push(list[i]);
        render(id, shown, gameItem, empty);
    });
}
