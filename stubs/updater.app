#!/bin/bash
# Stand-in for the updater program (another program, not in this repo): prints the arguments it
# was started with.
echo "updater started with: $*"
