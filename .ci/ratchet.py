#!/usr/bin/env python3
"""Compile ratchet: compiles every source file of the mod with javac against the stand-ins and the served
jars, and checks that each file on .ci/compiling.txt compiles with no error of its own.
--update adds the files that now compile to the list (a file never leaves it)."""
import os, re, subprocess, sys, tempfile

MODULES = ['common', 'fabric', 'neoforge', 'forge']
STUBS = ['stubs/minecraft', 'stubs/fabric', 'stubs/neoforge', 'stubs/forge', 'stubs/mods']
LIST = '.ci/compiling.txt'


def classpath(tmp):
    parts = []
    subprocess.run(['mvn', '-q', '-B', '-pl', ','.join(STUBS + ['common']), 'dependency:build-classpath',
                    '-Dmdep.outputFile=target/classpath.txt'], check=True)
    for m in STUBS + ['common']:
        out = open(m + '/target/classpath.txt').read().strip()
        parts += [p for p in out.split(os.pathsep) if p and 'com/milelor' not in p]
    parts += [os.path.abspath(m + '/target/classes') for m in STUBS]
    return os.pathsep.join(dict.fromkeys(parts))


def main():
    java_home = os.environ.get('JAVA_HOME', '')
    javac = os.path.join(java_home, 'bin', 'javac') if java_home else 'javac'
    sources = sorted(os.path.join(dp, f) for m in MODULES for dp, _, fs in os.walk(m + '/src/main/java')
                     for f in fs if f.endswith('.java'))
    with tempfile.TemporaryDirectory() as tmp:
        with open(os.path.join(tmp, 'sources'), 'w') as f:
            f.write('\n'.join(sources))
        cmd = [javac, '--release', '21', '-proc:none', '-nowarn', '-Xlint:none', '-encoding', 'UTF-8',
               '-Xmaxerrs', '1000000', '-XDshould-stop.ifError=FLOW', '-implicit:none',
               '-cp', classpath(tmp), '-d', os.path.join(tmp, 'out'), '@' + os.path.join(tmp, 'sources')]
        res = subprocess.run(cmd, capture_output=True, text=True)
    log = res.stdout + res.stderr
    with open('target-ratchet.log', 'w') as f:
        f.write(log)
    errors = {}
    for m in re.finditer(r'^(\S+\.java):\d+: error:', log, re.M):
        errors[m.group(1)] = errors.get(m.group(1), 0) + 1
    compiling = [s for s in sources if s not in errors]
    listed = [l.strip() for l in open(LIST)] if os.path.exists(LIST) else []
    listed = [l for l in listed if l]
    broken = [l for l in listed if l not in compiling]
    if '--update' in sys.argv:
        with open(LIST, 'w') as f:
            f.write(''.join(s + '\n' for s in sorted(set(listed) | set(compiling))))
    print(f'{len(compiling)} of {len(sources)} files compile ({sum(errors.values())} errors in {len(errors)} files)')
    if broken:
        print('Listed files that no longer compile (see target-ratchet.log):')
        for b in broken:
            print('  ' + b)
        return 1
    return 0


if __name__ == '__main__':
    sys.exit(main())
