#!/usr/bin/env python3
"""Finds the files that compile together and writes the rest as compiler excludes into pom.xml.

Compiles src/main/java and stubs/src/main/java with javac (-implicit:none, no source path), drops every
file that reports an error, and repeats until the remaining set compiles clean, so that no included file
refers to an excluded one. Usage: python3 .ci/closure.py [--errors FILE]  (run from the checkout).
"""
import os, re, subprocess, sys, tempfile

ROOTS = ["src/main/java", "stubs/src/main/java"]
ERR = re.compile(r"^(.*?\.java):\d+: error: ")


def sources():
    out = []
    for root in ROOTS:
        for d, _, files in os.walk(root):
            out += [os.path.join(d, f) for f in files if f.endswith(".java")]
    return sorted(out)


def classpath():
    path = os.path.join(tempfile.gettempdir(), "championscore-cp.txt")
    subprocess.run(["mvn", "-q", "-B", "dependency:build-classpath", "-Dmdep.outputFile=" + path], check=True)
    return open(path).read().strip()


def compile_errors(files, cp, out_dir):
    with tempfile.NamedTemporaryFile("w", suffix=".txt", delete=False) as f:
        f.write("\n".join(files))
        args = f.name
    r = subprocess.run(["javac", "-J-Xmx4g", "-proc:none", "-implicit:none", "-nowarn", "-encoding", "UTF-8",
                        "-Xmaxerrs", "100000", "-XDshould-stop.ifError=FLOW", "-sourcepath", "",
                        "-cp", cp, "-d", out_dir, "@" + args], capture_output=True, text=True)
    os.unlink(args)
    return r.stderr


def main():
    errors_file = sys.argv[sys.argv.index("--errors") + 1] if "--errors" in sys.argv else None
    cp = classpath()
    files = sources()
    first = None
    with tempfile.TemporaryDirectory() as out_dir:
        while True:
            log = compile_errors(files, cp, out_dir)
            if first is None:
                first = log
            bad = {os.path.normpath(m.group(1)) for m in map(ERR.match, log.splitlines()) if m}
            if not bad:
                if "error" in log:
                    sys.exit(log)
                break
            files = [f for f in files if os.path.normpath(f) not in bad]
            print(f"excluded {len(bad)} more, {len(files)} left", file=sys.stderr)
    if errors_file:
        open(errors_file, "w").write(first)
    kept = set(files)
    excluded = [f for f in sources() if f not in kept]
    pom = open("pom.xml").read()
    lines = "".join(f"            <exclude>{f.split('/java/', 1)[1]}</exclude>\n" for f in excluded)
    pom = re.sub(r"(<!-- EXCLUDES-BEGIN -->\n).*?(\s*<!-- EXCLUDES-END -->)", lambda m: m.group(1) + lines.rstrip("\n") + m.group(2), pom, flags=re.S)
    open("pom.xml", "w").write(pom)
    print(f"{len(kept)} files compile, {len(excluded)} excluded")


main()
