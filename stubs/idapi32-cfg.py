#!/usr/bin/env python3
# Stand-in for the BDE configuration (IDAPI32.CFG) that the ERP's installation leaves under
# %ProgramFiles%\Borland\Common Files\BDE. It holds only what BdeService reads,
# DATABASES > RESULTH > DB OPEN > SERVER NAME, in the binary layout BdeService.parse reads.
#
#   stubs/idapi32-cfg.py PROGRAM_FILES_DIR [SERVER_NAME]
#
# writes PROGRAM_FILES_DIR/Borland/Common Files/BDE/IDAPI32.CFG; set ProgramFiles to that
# directory when running the program.
import os
import sys

SERVER_NAME = "localhost:/var/lib/firebird/3.0/data/resulthboss.fdb"


def cell(text):
    return b"\0" + text.encode("latin-1") + b"\0"


def container(name):
    return b"\3\0\0" + cell(name) + b"\1\0"


def variable(name, value):
    return b"\3\0\1" + cell(name) + b"\4" + cell(value)


END = b"\2\0"

if len(sys.argv) not in (2, 3):
    sys.exit("usage: idapi32-cfg.py PROGRAM_FILES_DIR [SERVER_NAME]")
server = sys.argv[2] if len(sys.argv) == 3 else SERVER_NAME
folder = os.path.join(sys.argv[1], "Borland", "Common Files", "BDE")
os.makedirs(folder, exist_ok=True)
with open(os.path.join(folder, "IDAPI32.CFG"), "wb") as f:
    f.write(container("DATABASES") + container("RESULTH") + container("DB OPEN")
            + variable("SERVER NAME", server) + END + END + END)
print(os.path.join(folder, "IDAPI32.CFG"))
