#!/usr/bin/env bash
# seed.sh - seeds the local stand-in backend (the real parse-server package on PostgreSQL 15) via REST + master key. Idempotent.
set -euo pipefail
DIR=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
APP_ID=$(sed -n 's:.*<string name="parse_app_id"[^>]*>\([^<]*\)</string>.*:\1:p' "$DIR/../../src/main/res/values/settings.xml" 2>/dev/null || true)
APP_ID=${APP_ID:-cymeriaLocalApp}                     # single source: the app's settings.xml
U=http://127.0.0.1:1337/parse
A=(-H "X-Parse-Application-Id: $APP_ID" -H "X-Parse-Master-Key: ${PARSE_MASTER_KEY:-localMasterKey}")
J=(-H "Content-Type: application/json")
c() { curl -fsS "${A[@]}" "$@"; echo; }          # fails loudly on HTTP >= 400
field() { sed -E "s/.*\"$1\":\"([^\"]+)\".*/\1/"; }

# clients: find/get/count only; RO_UPD adds update (the app saves CurrentMUSerial / MUSerial back)
RO='{"find":{"*":true},"get":{"*":true},"count":{"*":true},"create":{},"update":{},"delete":{},"addField":{},"protectedFields":{"*":[]}}'
RO_UPD='{"find":{"*":true},"get":{"*":true},"count":{"*":true},"create":{},"update":{"*":true},"delete":{},"addField":{},"protectedFields":{"*":[]}}'
USER_CLP='{"find":{"*":true},"get":{"*":true},"count":{"*":true},"create":{"*":true},"update":{"*":true},"delete":{},"addField":{},"protectedFields":{"*":[]}}'
S='{"type":"String"}'; N='{"type":"Number"}'; B='{"type":"Boolean"}'; F='{"type":"File"}'; D='{"type":"Date"}'

# 1. wipe: files of the previous seed, rows, classes (children before parents), users and sessions
old=$( { curl -sS "${A[@]}" "$U/classes/Translations?keys=Android&limit=1000"; curl -sS "${A[@]}" "$U/classes/Models1?keys=Image&limit=1000"; } \
  | grep -oE '"name":"[^"]+"|/files/[^/"]+/[^"]+' | sed -E 's/^"name":"//; s/"$//; s:^/files/[^/]+/::' | sort -u || true)
for f in $old; do curl -sS "${A[@]}" -X DELETE "$U/files/$f" >/dev/null || true; done
for cls in Dolphins1 Models1 Terms Translations MotorUnits CycleTime ExcludeCleanMode Devices; do
  curl -sS "${A[@]}" -X DELETE "$U/purge/$cls" >/dev/null || true
  curl -sS "${A[@]}" -X DELETE "$U/schemas/$cls" >/dev/null || true
done
c -X DELETE "$U/purge/_Session" >/dev/null; c -X DELETE "$U/purge/_User" >/dev/null

# 2. classes
schema() { c "${J[@]}" -X POST "$U/schemas/$1" -d "{\"className\":\"$1\",\"fields\":$2,\"classLevelPermissions\":$3}" >/dev/null; }
schema Translations     "{\"brand\":$S,\"Local\":$S,\"Android\":$F}" "$RO"
schema Terms            "{\"Type\":$S,\"Brand\":$S,\"Language\":$S,\"Content\":$S}" "$RO"
schema Devices          "{\"UDID\":$S,\"AcceptTerms\":$B}" "$RO"
schema Models1          "{\"Image\":$S,\"ModelDescription\":$S}" "$RO"
schema Dolphins1        "{\"CurrentMUSerial\":$S,\"brand\":$S,\"ModelId\":{\"type\":\"Pointer\",\"targetClass\":\"Models1\"},\"RobotSerial\":$S,\"PartName\":$S,\"WeeklyRepeater\":$B,\"FilterBag\":$B,\"LedAllowed\":$B,\"LastFirmWareUpdated\":$S,\"CleanModePro\":$B,\"CleanMode\":$B,\"WeeklyTimer\":$B,\"DelayMode\":$B,\"CycleSelector\":$B}" "$RO_UPD"
schema MotorUnits       "{\"MUSerial\":$S,\"brand\":$S,\"LastFirmWareUpdated\":$S,\"CleanMode\":$B}" "$RO_UPD"
schema CycleTime        "{\"productNumber\":$S,\"Title\":$S,\"Value\":$S}" "$RO"
schema ExcludeCleanMode "{\"ProductNumber\":$S,\"CleanModeToRemove\":$N}" "$RO"
# _User: public sign-up, update (own user, by the user's ACL); the fields register() writes, added when missing
have=$(c "$U/schemas/_User"); add=
for f in Name:$S Brand:$S AcceptTerms:$B NewsLetter:$B AcceptDate:$D; do
  grep -q "\"${f%%:*}\":" <<< "$have" || add="$add${add:+,}\"${f%%:*}\":${f#*:}"
done
c "${J[@]}" -X PUT "$U/schemas/_User" -d "{\"fields\":{$add},\"classLevelPermissions\":$USER_CLP}" >/dev/null

# 3. files (fs adapter, under run/files/): a File field references the answer's "name"; Models1.Image keeps the "url"
upload() { c -X POST -H "Content-Type: $2" --data-binary "$3" "$U/files/$1"; }
TR_EN=$(upload translations_en_US.json application/json "@$DIR/seed/translations_en_US.json" | field name)
TR_FR=$(upload translations_fr_FR.json application/json "@$DIR/seed/translations_fr_FR.json" | field name)
IMG=$(echo 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOQyztBEmIY1TCqYfhqAAAXiFQQXE/xzQAAAABJRU5ErkJggg==' \
  | base64 -d | upload robot.png image/png @- | field url)     # 16x16 solid blue PNG

# 4. rows
batch() { local out; out=$(c "${J[@]}" -X POST "$U/batch" -d "{\"requests\":[$1]}"); ! grep -q '"error"' <<< "$out" || { echo "$out" >&2; exit 1; }; }
rq() { printf '{"method":"POST","path":"/parse/classes/%s","body":%s}' "$1" "$2"; }
batch "$(rq Translations "{\"brand\":\"cymeria\",\"Local\":\"en_US\",\"Android\":{\"__type\":\"File\",\"name\":\"$TR_EN\"}}"),$(rq Translations "{\"brand\":\"cymeria\",\"Local\":\"fr_FR\",\"Android\":{\"__type\":\"File\",\"name\":\"$TR_FR\"}}")"
batch "$(rq Terms '{"Type":"Terms","Brand":"cymeria","Language":"en","Content":"<html><body><h1>Terms</h1><p>English terms of use.</p></body></html>"}'),$(rq Terms '{"Type":"Privacy Policy","Brand":"cymeria","Language":"en","Content":"<html><body><h1>Privacy Policy</h1><p>English privacy policy.</p></body></html>"}'),$(rq Terms '{"Type":"Terms","Brand":"cymeria","Language":"fr","Content":"<html><body><h1>Conditions</h1><p>Conditions d’utilisation en français.</p></body></html>"}')"
M1=$(c "${J[@]}" -X POST "$U/classes/Models1" -d "{\"Image\":\"$IMG\",\"ModelDescription\":\"Cymeria S300\"}" | field objectId)
batch "$(rq Dolphins1 "{\"CurrentMUSerial\":\"312175AB\",\"brand\":\"cymeria\",\"ModelId\":{\"__type\":\"Pointer\",\"className\":\"Models1\",\"objectId\":\"$M1\"},\"RobotSerial\":\"70001234\",\"PartName\":\"99996403\",\"WeeklyRepeater\":true,\"FilterBag\":true,\"LedAllowed\":true,\"LastFirmWareUpdated\":\"15/03/2024\",\"CleanModePro\":true,\"CleanMode\":true,\"WeeklyTimer\":true,\"DelayMode\":true,\"CycleSelector\":true}"),$(rq MotorUnits '{"MUSerial":"412175CD","brand":"cymeria","LastFirmWareUpdated":"01/02/2023","CleanMode":true}'),$(rq Devices '{"UDID":"seed-udid-1","AcceptTerms":true}')"
batch "$(rq CycleTime '{"productNumber":"99996403","Title":"1.5 H","Value":"90"}'),$(rq CycleTime '{"productNumber":"99996403","Title":"2 H","Value":"120"}'),$(rq CycleTime '{"productNumber":"99996403","Title":"2.5 H","Value":"150"}'),$(rq ExcludeCleanMode '{"ProductNumber":"99996403","CleanModeToRemove":3}')"
echo "seeded (app id $APP_ID): Models1=$M1 Image=$IMG translations: $TR_EN $TR_FR"
