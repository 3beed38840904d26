#!/usr/bin/env python3
"""Infers the column types of a CSV data file (with a header line, plain or gzip) from its first
rows and prints them as DataStoreMeta JSON for MetadataGen.

Usage: python3 PythonMetadata.py <dataStore> <file> <sampleSize>

A column is NUMBER when every sampled value is a number (no leading zeros, which mark codes),
DATE when every value is yyyy-mm-dd, TIMESTAMP when every value is a date with a time of day
(after a space or a T; plain dates may be mixed in), else VARCHAR2. Empty values are left out of
the vote; a column with no values is VARCHAR2. Standard library only.
"""
import csv
import gzip
import json
import re
import sys

NUMBER = re.compile(r"^[+-]?(0|[1-9]\d*)(\.\d+)?$|^[+-]?\.\d+$")
DATE = re.compile(r"^\d{4}-\d{2}-\d{2}$")
TIMESTAMP = re.compile(r"^\d{4}-\d{2}-\d{2}[ T]\d{2}:\d{2}:\d{2}(\.\d{1,9})?$")

VARCHAR_SIZE = "4000"
NUMBER_PRECISION = "38"
NUMBER_SCALE = "12"


def column_type(values):
    values = [v.strip() for v in values if v.strip()]
    if not values:
        return {"dataType": "VARCHAR2", "size": VARCHAR_SIZE}
    if all(NUMBER.match(v) for v in values):
        scale = "0" if all("." not in v for v in values) else NUMBER_SCALE
        return {"dataType": "NUMBER", "precision": NUMBER_PRECISION, "scale": scale}
    if all(DATE.match(v) for v in values):
        return {"dataType": "DATE"}
    if all(TIMESTAMP.match(v) or DATE.match(v) for v in values):
        return {"dataType": "TIMESTAMP"}
    return {"dataType": "VARCHAR2", "size": VARCHAR_SIZE}


def main(data_store, path, sample_size):
    opener = gzip.open if path.endswith(".gz") else open
    with opener(path, "rt", encoding="utf-8-sig", newline="") as f:
        reader = csv.reader(f)
        header = [name.strip() for name in next(reader, [])]
        sample = []
        for row in reader:
            if len(sample) >= sample_size:
                break
            sample.append(row)
    columns = []
    for i, name in enumerate(header):
        column = {"name": name, "label": name}
        column.update(column_type([row[i] for row in sample if i < len(row)]))
        columns.append(column)
    json.dump({"name": data_store, "columns": columns}, sys.stdout)


if __name__ == "__main__":
    if len(sys.argv) != 4:
        sys.exit("usage: PythonMetadata.py <dataStore> <file> <sampleSize>")
    main(sys.argv[1], sys.argv[2], int(sys.argv[3]))
