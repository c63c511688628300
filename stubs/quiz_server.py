#!/usr/bin/env python3
"""Stand-in for the iQuiz server, which can't be had here; it also stands in for the two QQ
endpoints the app calls (a plain stand-in: no real QQ account behind it).

Serves stubs/quiz_data.json on localhost, computing each answer from the request and the data:
  GET  /data?data=list&type=pop|latest|daily  or  type=cat&cat_id=ID   quiz list
  GET  /data?data=qna&canvas=C                                          one quiz with its questions
  GET  /data?data=res&canvas=C&rid=N  or  &marks=N                      one result
  GET  /update?id=PACKAGE                 newest version listed for that package
  GET  /more_apps                         the other apps
  GET  /images/...                        a placeholder PNG
  GET  /moc2/me?access_token=T            QQ open id of a token (form-encoded)
  POST /share/add_share                   QQ share, checked against the token's open id
Anything else, or an unknown canvas, list or package, is a 404; a category without quizzes is an
empty list.

Run: python3 stubs/quiz_server.py [port]   (default 8765, the port of the app's string resources)
"""
import hashlib
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
BASE = '//localhost:%d' % PORT

with open(os.path.join(HERE, 'quiz_data.json'), encoding='utf-8') as f:
    DATA = json.load(f)
with open(os.path.join(HERE, 'placeholder.png'), 'rb') as f:
    PNG = f.read()


def open_id(token):
    return hashlib.md5(token.encode('utf-8')).hexdigest().upper()


def quiz_list(q):
    kind = q.get('type')
    if kind == 'cat':
        canvases = [c for c, quiz in DATA['quizzes'].items() if quiz['cat'] == q.get('cat_id')]
    else:
        canvases = DATA['lists'].get(kind)
    if canvases is None:
        return None
    return [{'title': DATA['quizzes'][c]['title'], 'img': '%s/images/%s.png' % (BASE, c), 'canvas': c}
            for c in canvases]


def quiz_qna(quiz, canvas):
    return {'title': quiz['title'], 'cat': quiz['cat'], 'type': quiz['type'], 'desc': quiz['desc'],
            'url': '%s/images/%s.png' % (BASE, canvas), 'ques': quiz['ques']}


def quiz_result(quiz, q):
    if 'marks' in q:
        marks = int(q['marks'])
        found = [r for r in quiz['results'] if r['min'] <= marks <= r['max']]
    else:
        found = [r for r in quiz['results'] if str(r['id']) == q.get('rid')]
    if not found:
        return None
    return {'title': quiz['title'], 'name': found[0]['name'], 'desc': found[0]['desc'], 'cat': quiz['cat']}


def data(q):
    if q.get('data') == 'list':
        return quiz_list(q)
    quiz = DATA['quizzes'].get(q.get('canvas'))
    if quiz is None:
        return None
    if q.get('data') == 'qna':
        return quiz_qna(quiz, q['canvas'])
    if q.get('data') == 'res':
        return quiz_result(quiz, q)
    return None


def update(q):
    versions = DATA['versions'].get(q.get('id'))
    if not versions:
        return None
    newest = dict(max(versions, key=lambda v: v['c']))
    newest['u'] = 'http:%s%s' % (BASE, newest['u'])
    return newest


def more_apps(q):
    return [dict(app, image='http:%s%s' % (BASE, app['image'])) for app in DATA['more_apps']]


def qq_me(q):
    token = q.get('access_token')
    if not token:
        return 'code=100016&msg=access+token+missing'
    return 'client_id=stand-in&openid=' + open_id(token)


def qq_add_share(q):
    if not all(q.get(k) for k in ('access_token', 'openid', 'oauth_consumer_key')):
        return {'ret': 100001, 'msg': 'missing parameter'}
    if q['openid'] != open_id(q['access_token']):
        return {'ret': 100014, 'msg': 'openid does not belong to this token'}
    return {'ret': 0, 'msg': 'ok'}


GETS = {'/data': data, '/update': update, '/more_apps': more_apps, '/moc2/me': qq_me}
POSTS = {'/share/add_share': qq_add_share}


class Handler(BaseHTTPRequestHandler):
    def answer(self, routes, query):
        path = urlsplit(self.path).path
        if path.startswith('/images/') and routes is GETS:
            return self.send(PNG, 'image/png')
        route = routes.get(path)
        result = route({k: v[0] for k, v in parse_qs(query).items()}) if route else None
        if result is None:
            return self.send(b'not found', 'text/plain', 404)
        if isinstance(result, str):
            return self.send(result.encode('utf-8'), 'application/x-www-form-urlencoded')
        self.send(json.dumps(result, ensure_ascii=False).encode('utf-8'), 'application/json; charset=utf-8')

    def send(self, body, kind, code=200):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer(GETS, urlsplit(self.path).query)

    def do_POST(self):
        length = int(self.headers.get('Content-Length') or 0)
        self.answer(POSTS, self.rfile.read(length).decode('utf-8'))

    def log_message(self, fmt, *args):
        pass


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
