// Stand-in for the JavaScript setup that the embedded Node.js runtime for Android runs before the
// main script. native-lib.c preloads it (--require) into the machine's real node. It gives the
// globals that Node.java's code uses, runs the code that comes on fd 3, sends parent.exec to the
// host on fd 4 (its reply on fd 5), and serves the user pipe and, in legacy mode, the command pipe.
'use strict';
const fs = require('fs');
const net = require('net');
const path = require('path');
const vm = require('vm');
const Module = require('module');
const { execFile } = require('child_process');

const args = process.argv.slice(2);
const [cmdPipe, privNodeDir] = args.length > 2 ? args : [null, args[0]];
const contexts = {};
let host = null;

global.__fs = fs;
global.__ctxId = 'main';
global.atob2 = (b64) => Buffer.from(b64, 'base64').toString('utf8');
global.parent = {
    send: (msg) => host && !host.destroyed && host.write(String(msg)),
    exec(id, cmds, wait) {
        fs.writeSync(4, `${id}\0${cmds}\0${wait ? 1 : 0}\0`);
        if (!wait) return null;
        const bytes = [], one = Buffer.alloc(1);
        while (fs.readSync(5, one, 0, 1) === 1 && one[0] !== 0) bytes.push(one[0]);
        return Buffer.from(bytes).toString('utf8');
    },
};

global.__exec = (code, file, paths, options) => {
    try {
        const m = new Module(file || path.join(privNodeDir, 'Execute'));
        m.filename = m.id;
        m.paths = Module._nodeModulePaths(path.dirname(m.id))
            .concat((paths || '').split(path.delimiter).filter(Boolean));
        const g = global.__ctxId === 'main' ? global : contexts[global.__ctxId] ||
            (contexts[global.__ctxId] = vm.createContext({ console, process, Buffer, parent, atob2,
                setTimeout, setInterval, clearTimeout, clearInterval, __fs: fs }));
        Object.assign(g, { require: (id) => m.require(id), __filename: m.id, __dirname: path.dirname(m.id) });
        const opts = { filename: m.id };
        return g === global ? vm.runInThisContext(String(code), opts) : vm.runInContext(String(code), g, opts);
    } catch (e) {
        console.error(e);
    }
};

global._installModule = (name, dir) => {
    execFile('npm', ['install', '--prefix', dir, name], (err, stdout, stderr) => {
        if (stdout) console.log(stdout.trimEnd());
        if (stderr || err) console.error((stderr || String(err)).trimEnd());
        console.log('_DONE_');
    });
};

// Runs js in the main global scope; a throw is printed on stderr.
function runMain(js, filename) {
    try {
        return vm.runInThisContext(js, { filename });
    } catch (e) {
        console.error(e);
    }
}

// Code from runJS: "filename\0js\0" frames.
let pending = Buffer.alloc(0);
const code = new net.Socket({ fd: 3, readable: true, writable: false });
code.on('data', (data) => {
    pending = Buffer.concat([pending, data]);
    let i, j;
    while ((i = pending.indexOf(0)) >= 0 && (j = pending.indexOf(0, i + 1)) >= 0) {
        const filename = pending.toString('utf8', 0, i), js = pending.toString('utf8', i + 1, j);
        pending = pending.subarray(j + 1);
        runMain(js, filename);
    }
});
code.on('end', () => process.exit());

function serve(file, onData, listening) {
    try { fs.unlinkSync(file); } catch (e) { }
    net.createServer((socket) => socket.on('error', (e) => console.error(e))
        .on('data', (data) => onData(socket, data.toString()))).listen(file, listening);
}

function onUserData(socket, text) {
    if (text.startsWith('_OPEN_')) {
        host = socket;
        text = text.slice(6);
        if (!text) return;
    }
    try {
        parent.onMessage(text);
    } catch (e) {
        console.error(e);
    }
    console.log('_DONE_');
}

function onCommand(socket, js) {
    socket.write(String(runMain(js, 'Command')));
    console.log('_DONE_');
}

let waiting = cmdPipe ? 2 : 1;
const listening = () => --waiting || setImmediate(() => console.log('_READY_'));
serve(process.env.MSG_PIPE, onUserData, listening);
if (cmdPipe) serve(cmdPipe, onCommand, listening);
