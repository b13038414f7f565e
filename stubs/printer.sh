#!/usr/bin/env bash
# Printer stand-in: installs and starts Debian's CUPS, its lpr (which Java prints through) and its
# PDF printer (cups-pdf), and makes that printer, "PDF", the default destination. Printed sheets
# land as PDF files in the printing user's ~/PDF. Run as root: sudo bash stubs/printer.sh
set -euo pipefail
if ! command -v lpr >/dev/null || ! command -v lpadmin >/dev/null || [ ! -e /usr/lib/cups/backend/cups-pdf ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q cups cups-bsd printer-driver-cups-pdf
fi
running() { lpstat -r 2>/dev/null | grep -q "scheduler is running"; }
running || /usr/sbin/cupsd
for _ in $(seq 1 20); do running && break; sleep 0.5; done
lpadmin -p PDF -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
lpstat -p PDF -d
