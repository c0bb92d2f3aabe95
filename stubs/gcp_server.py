# Stand-in for the cloud-functions backend that GCPService calls (story results, rating, coach chat,
# chat titles, guides). Python 3 standard library only; answers are computed from each request.
# Usage: python3 stubs/gcp_server.py [port]   (listens on 127.0.0.1, default port 8765)
import base64
import hashlib
import json
import math
import os
import re
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

GUIDES_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "guides")

# Metric name (as FacialMetricsCalculator produces it) -> (label, ideal low, ideal high)
IDEAL = {
    "CanthalTilt_deg": ("canthal tilt", 4.0, 8.0),
    "IPD_mm": ("IPD", 58.0, 68.0),
    "FacialThirds_ScorePct": ("facial thirds", 85.0, 100.0),
    "fWHR": ("fWHR", 1.8, 2.2),
    "CheekboneToJaw_Ratio": ("cheekbone to jaw ratio", 1.1, 1.35),
    "Midface_Ratio": ("midface ratio", 0.8, 1.0),
    "SymmetryScore_0to1": ("symmetry", 0.9, 1.0),
    "PhiltrumLowerChin_Ratio": ("philtrum to chin ratio", 0.4, 0.6),
    "EyeFissureWidth_Ratio": ("eye fissure ratio", 0.28, 0.38),
    "MaxillaProjection_pctFH": ("maxilla projection", 8.0, 16.0),
    "GonialAngle_deg": ("gonial angle", 115.0, 130.0),
    "CervicomentalAngle_deg": ("cervicomental angle", 105.0, 120.0),
    "NasolabialAngle_deg": ("nasolabial angle", 90.0, 110.0),
    "MandibularPlaneTilt_deg": ("mandibular plane tilt", 20.0, 30.0),
}

# Rating tiers with the upper bound of their rating_numeric band
TIERS = [("SUB5", 3.0), ("LTN", 4.0), ("MTN", 4.76), ("HTN", 5.5), ("CL", 6.0), ("CHAD", 7.0)]


class BadRequest(Exception):
    pass


def assess(name, value):
    """(label, lo, hi, distance outside the range as a fraction of its width; 0 when inside)."""
    label, lo, hi = IDEAL[name]
    return label, lo, hi, max(lo - value, value - hi, 0.0) / (hi - lo)


def story_results(metrics):
    strengths, weaknesses = [], []
    for name, value in metrics.items():
        if name not in IDEAL or not isinstance(value, (int, float)) or not math.isfinite(value):
            continue
        label, lo, hi, off = assess(name, value)
        if off == 0:
            centre, half = (lo + hi) / 2, (hi - lo) / 2
            strengths.append({"text": f"Your {label} ({value:.2f}) is in the ideal range {lo:g}-{hi:g}",
                              "score": round(10 - 2 * abs(value - centre) / half, 1)})
        else:
            side = "below" if value < lo else "above"
            weaknesses.append({"text": f"Your {label} ({value:.2f}) is {side} the ideal range {lo:g}-{hi:g}",
                               "severity": "low" if off < 0.25 else "medium" if off < 0.75 else "high",
                               "percentage": round(min(off, 1.0) * 100, 1),
                               "score": round(max(1.0, 7.5 - 6.5 * min(off, 1.0)), 1)})
    strengths.sort(key=lambda s: -s["score"])
    weaknesses.sort(key=lambda w: -w["percentage"])
    return {"strengths": strengths, "weaknesses": weaknesses}


def jpeg_size(data):
    """(width, height) from the JPEG's start-of-frame marker; BadRequest if it is no JPEG."""
    if data[:2] != b"\xff\xd8":
        raise BadRequest("image is not a JPEG")
    i = 2
    while i + 9 < len(data):
        if data[i] != 0xFF:
            break
        marker, length = data[i + 1], struct.unpack(">H", data[i + 2:i + 4])[0]
        if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
            height, width = struct.unpack(">HH", data[i + 5:i + 9])
            return width, height
        i += 2 + length
    raise BadRequest("JPEG has no frame header")


def predict_rating(image_b64):
    try:
        data = base64.b64decode(image_b64, validate=True)
    except Exception:
        raise BadRequest("image_base64 is not base64")
    width, height = jpeg_size(data)
    if width == 0 or height == 0:
        raise BadRequest("empty image")
    # No model here: a stable score in 1.5..7.0 from the image bytes' SHA-256
    x = int.from_bytes(hashlib.sha256(data).digest()[:4], "big") / 2 ** 32
    numeric = round(1.5 + 5.5 * x, 2)
    rating = next(t for t, upper in TIERS if numeric < upper or t == "CHAD")
    lowers = [1.5] + [upper for _, upper in TIERS[:-1]]
    weights = [math.exp(-2 * abs((lo + up) / 2 - numeric)) for lo, (_, up) in zip(lowers, TIERS)]
    probabilities = [round(w / sum(weights), 4) for w in weights]
    return {"rating": rating, "rating_numeric": numeric, "probabilities": probabilities}


def coach_reply(message):
    question, _, data_text = message.partition("User Data:")
    question = question.replace("User Message:", "").strip()
    try:
        scan = json.loads(data_text) if data_text.strip() else None
    except ValueError:
        scan = None
    if not isinstance(scan, dict) or not isinstance(scan.get("metrics"), dict):
        return (f"I don't have a scan from you yet, so I can't speak to your face specifically. "
                f"Run a face scan and ask again about \"{question}\".")
    metrics = {k: v for k, v in scan["metrics"].items() if k in IDEAL and isinstance(v, (int, float))}
    asked = [k for k in metrics if IDEAL[k][0].lower() in question.lower() or k.lower() in question.lower()]
    if asked:
        parts = []
        for name in asked:
            label, lo, hi, off = assess(name, metrics[name])
            where = "inside" if off == 0 else ("below" if metrics[name] < lo else "above")
            parts.append(f"Your {label} is {metrics[name]:.2f}, {where} the ideal range {lo:g}-{hi:g}.")
        return " ".join(parts)
    if not metrics:
        return f"Your latest scan rated {scan.get('rating', 'unknown')}, but it holds no metrics I know."
    ranked = sorted(metrics, key=lambda k: assess(k, metrics[k])[3])
    best, worst = IDEAL[ranked[0]][0], IDEAL[ranked[-1]][0]
    return (f"Your latest scan rated {scan.get('rating', 'unknown')} (percentile {scan.get('percentile', '?')}). "
            f"Your strongest metric is {best}; the one furthest from its ideal range is {worst}. "
            f"Ask me about any metric by name.")


def chat_title(message):
    title = " ".join(re.findall(r"[\w'-]+", message)[:5])
    return title[:1].upper() + title[1:] if title else "New Chat"


def load_guides():
    with open(os.path.join(GUIDES_DIR, "guides.json"), encoding="utf-8") as f:
        return sorted(json.load(f), key=lambda g: g["rank"])


def placeholder_png(rgb):
    """A 64x64 PNG of one solid colour."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\x00" + bytes(rgb) * 64 for _ in range(64))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = self.path.split("?")[0]
        # URLs handed out point back at this server, as the client reached it
        own = "http://" + self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)
        if path == "/listGuides":
            return self.send(200, [dict(g, thumbnailUrl=f"{own}/thumbnails/{g['id']}.png") for g in load_guides()])
        kind, _, rest = path.lstrip("/").partition("/")
        gid, ext = os.path.splitext(rest)
        guide = next((g for g in load_guides() if g["id"] == gid), None)
        if guide is None or (kind, ext) not in (("getGuideContent", ""), ("guides", ".md"), ("thumbnails", ".png")):
            return self.send(404, {"error": f"not found: {path}"})
        if kind == "getGuideContent":
            self.send(200, {"markdownUrl": f"{own}/guides/{gid}.md", "thumbnailUrl": f"{own}/thumbnails/{gid}.png"})
        elif kind == "guides":
            with open(os.path.join(GUIDES_DIR, gid + ".md"), encoding="utf-8") as f:
                self.send(200, f.read(), "text/markdown; charset=utf-8")
        else:
            colour = hashlib.sha256(guide["category"].encode()).digest()[:3]
            self.send(200, placeholder_png([80 + c % 150 for c in colour]), "image/png")

    def do_POST(self):
        routes = {
            "/ascension-story-results": lambda b: story_results(self.metrics_of(b)),
            "/predict-rating-from-image": lambda b: predict_rating(self.field(b, "image_base64")),
            "/coach-chat": lambda b: {"response": coach_reply(self.field(b, "message"))},
            "/generate-chat-title": lambda b: {"title": chat_title(self.field(b, "message"))},
        }
        route = routes.get(self.path.split("?")[0])
        if route is None:
            return self.send(404, {"error": f"not found: {self.path}"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"null")
            self.send(200, route(body))
        except (ValueError, BadRequest) as e:
            self.send(400, {"error": str(e) or "bad request"})

    @staticmethod
    def field(body, name):
        if not isinstance(body, dict) or not isinstance(body.get(name), str):
            raise BadRequest(f"missing string field '{name}'")
        return body[name]

    def metrics_of(self, body):
        try:
            payload = json.loads(base64.b64decode(self.field(body, "b64"), validate=True))
        except ValueError:
            raise BadRequest("b64 does not hold base64 JSON")
        if not isinstance(payload, dict) or not isinstance(payload.get("metrics"), dict):
            raise BadRequest("payload has no metrics object")
        return payload["metrics"]


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"gcp stand-in listening on http://127.0.0.1:{port}", flush=True)
    server.serve_forever()
