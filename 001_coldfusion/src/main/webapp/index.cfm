<html><body><h1>It works</h1><p>Pages placed in this directory are served.</p></body></html>
