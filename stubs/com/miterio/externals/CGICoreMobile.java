/*
 * Stand-in for the maker's native recognition library (libCGICoreMobile), which can't be had. It
 * has only the members the SDK calls, each doing its work in Java with OpenCV on the Mat whose
 * native address it is given: the card border search and keystone correction, the quality checks
 * (blur, shadow, reflective light, full screen, card verification) with thresholds read from the
 * model files that the core copies from assets/CardRecognize/ into the data directory, and the machine-readable zone readers,
 * which find the zone from the pixels, hand its characters to Debian's tesseract program (see
 * ocr.TesseractOcr) and work out the ICAO 9303 check digits. The library file that
 * System.loadLibrary finds is built from stubs/native/cgicoremobile.c.
 */
package com.miterio.externals;

import android.content.res.AssetManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import ocr.TesseractOcr;

public class CGICoreMobile {

    static {
        nu.pattern.OpenCV.loadLocally();
    }

    private static final String MODEL_FOLDER = "CardRecognize/BlurryDetectModels/";
    private static final String MRZ_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<";

    /**
     * The zone formats, {line count, line length}, read by the feature loads; null once released.
     */
    private static int[] passportFormat;
    private static int[] residentCertificateFormat;
    /**
     * The quality models by file name without ".xml", read from the data directory by
     * CardVerification_LoadModel; null once released.
     */
    private static Map<String, Map<String, Double>> models;

    /**
     * A Mat over a native object the caller owns: it never deletes that object.
     */
    private static final class CallerMat extends Mat {
        CallerMat(long addr) {
            super(addr);
        }

        @Override
        protected void finalize() {
        }
    }

    public static void MRZRecognizer_LoadPassportMRZFeature(AssetManager assetManager) {
        passportFormat = readFormat(assetManager, "CardRecognize/MRZFeatures/PassportMRZ.xml");
    }

    public static void MRZRecognizer_LoadResidentCertificateMRZFeature(AssetManager assetManager) {
        residentCertificateFormat = readFormat(assetManager, "CardRecognize/MRZFeatures/ResidentCertificateMRZ.xml");
    }

    public static void MRZRecognizer_ReleasePassportMRZFeature() {
        passportFormat = null;
    }

    public static void MRZRecognizer_ReleaseResidentCertificateMRZFeature() {
        residentCertificateFormat = null;
    }

    public static String MRZRecognizer_PassportMRZRecognize(long matAddr) {
        return recognizeMrz(new CallerMat(matAddr), passportFormat).toString();
    }

    public static String MRZRecognizer_ResidentCertificateMRZRecognize(long matAddr) {
        return recognizeMrz(new CallerMat(matAddr), residentCertificateFormat).toString();
    }

    /**
     * Reads the zone again on the straightened passport page: true when it is read and every
     * check digit holds.
     */
    public static boolean MRZRecognizer_PassportMRZServerValidation(long matAddr) {
        return recognizeMrz(new CallerMat(matAddr), passportFormat).optBoolean("CheckDigit");
    }

    /**
     * Reads every model file in the data directory's CardRecognize/BlurryDetectModels.
     */
    public static void CardVerification_LoadModel(String dir) {
        models = new HashMap<>();
        for (File file : new File(dir + MODEL_FOLDER).listFiles()) {
            try (InputStream in = new FileInputStream(file)) {
                Map<String, Double> model = new HashMap<>();
                for (Map.Entry<String, String> entry : readXml(in).entrySet()) {
                    model.put(entry.getKey(), Double.valueOf(entry.getValue()));
                }
                models.put(file.getName().replace(".xml", ""), model);
            } catch (IOException e) {
                throw new IllegalStateException("model " + file + " unreadable", e);
            }
        }
    }

    public static void CardVerification_ReleaseModel() {
        models = null;
    }

    /**
     * The four corners of the card, as x,y pairs in the order top-left, top-right, bottom-right,
     * bottom-left, or null when no card is found: the largest convex four-sided outline of the
     * edges that covers at least a fifth of the image.
     */
    public static int[] CardFrame_SearchLine(long matAddr, int detectType) {
        Mat gray = gray(new CallerMat(matAddr));
        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);
        Imgproc.Canny(gray, gray, 30, 90);
        Imgproc.dilate(gray, gray, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(gray, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        double bestArea = gray.total() / 5.0;
        Point[] best = null;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
            double area = Imgproc.contourArea(approx);
            if (approx.total() == 4 && area > bestArea && Imgproc.isContourConvex(new MatOfPoint(approx.toArray()))) {
                bestArea = area;
                best = approx.toArray();
            }
        }
        gray.release();
        if (best == null) {
            return null;
        }
        // top-left has the smallest x+y, bottom-right the largest; top-right the smallest y-x,
        // bottom-left the largest
        Point[] corners = new Point[4];
        for (Point p : best) {
            if (corners[0] == null || p.x + p.y < corners[0].x + corners[0].y) corners[0] = p;
            if (corners[1] == null || p.y - p.x < corners[1].y - corners[1].x) corners[1] = p;
            if (corners[2] == null || p.x + p.y > corners[2].x + corners[2].y) corners[2] = p;
            if (corners[3] == null || p.y - p.x > corners[3].y - corners[3].x) corners[3] = p;
        }
        int[] points = new int[8];
        for (int i = 0; i < 4; i++) {
            points[i * 2] = (int) corners[i].x;
            points[i * 2 + 1] = (int) corners[i].y;
        }
        return points;
    }

    /**
     * Warps the Mat in place to the quadrilateral top-left, top-right, bottom-right, bottom-left,
     * straightened to 10 pixels per millimetre: 1250x880 for the passport page (type 3), 856x540
     * for the ID-1 cards (types 1, 2, 4, 5, 6, 9), and the quadrilateral's own size otherwise.
     */
    public static void CardFrame_KeystoneCorrection(long matAddr, int x0, int y0, int x1, int y1,
                                                    int x2, int y2, int x3, int y3, int detectType) {
        Mat mat = new CallerMat(matAddr);
        Size size;
        if (detectType == 3) {
            size = new Size(1250, 880);
        } else if (detectType == 1 || detectType == 2 || detectType == 4 || detectType == 5
                || detectType == 6 || detectType == 9) {
            size = new Size(856, 540);
        } else {
            size = new Size(Math.max(Math.hypot(x1 - x0, y1 - y0), Math.hypot(x2 - x3, y2 - y3)),
                    Math.max(Math.hypot(x3 - x0, y3 - y0), Math.hypot(x2 - x1, y2 - y1)));
        }
        MatOfPoint2f from = new MatOfPoint2f(new Point(x0, y0), new Point(x1, y1), new Point(x2, y2), new Point(x3, y3));
        MatOfPoint2f to = new MatOfPoint2f(new Point(0, 0), new Point(size.width, 0),
                new Point(size.width, size.height), new Point(0, size.height));
        Mat straight = new Mat();
        Imgproc.warpPerspective(mat, straight, Imgproc.getPerspectiveTransform(from, to), size,
                Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE);
        straight.copyTo(mat);
        straight.release();
    }

    /**
     * True (blurry) when the variance of the Laplacian of the grey image is below the model's
     * BlurMinLaplacianVariance.
     */
    public static boolean BlurryDetector_Detect(long matAddr, int detectType, int mode) {
        Map<String, Double> model = model(detectType, mode);
        Mat gray = gray(new CallerMat(matAddr));
        Mat laplacian = new Mat();
        Imgproc.Laplacian(gray, laplacian, CvType.CV_64F);
        double deviation = deviation(laplacian);
        gray.release();
        laplacian.release();
        return deviation * deviation < model.get("BlurMinLaplacianVariance");
    }

    /**
     * True (shadowed) when the paper of the darkest of 3x3 cells is below ShadowMinBrightnessRatio
     * of the brightest's.
     */
    public static boolean ShadowDetector_Detect(long matAddr, int detectType, int mode) {
        Map<String, Double> model = model(detectType, mode);
        Mat gray = gray(new CallerMat(matAddr));
        double darkest = 255;
        double brightest = 0;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                int level = paper(gray.submat(row * gray.height() / 3, (row + 1) * gray.height() / 3,
                        column * gray.width() / 3, (column + 1) * gray.width() / 3));
                darkest = Math.min(darkest, level);
                brightest = Math.max(brightest, level);
            }
        }
        gray.release();
        return darkest < brightest * model.get("ShadowMinBrightnessRatio");
    }

    /**
     * True (reflective light) when more than GlareMaxRatio of the pixels reach GlareLevel.
     */
    public static boolean ReflectiveLightDetector_Detect(long matAddr, int detectType, int mode) {
        Map<String, Double> model = model(detectType, mode);
        Mat gray = gray(new CallerMat(matAddr));
        Imgproc.threshold(gray, gray, model.get("GlareLevel") - 1, 255, Imgproc.THRESH_BINARY);
        double ratio = (double) Core.countNonZero(gray) / gray.total();
        gray.release();
        return ratio > model.get("GlareMaxRatio");
    }

    /**
     * True when the card fills the image: the mean grey of each edge strip (3 percent of the
     * side) lies within FullScreenMaxEdgeDiff of the paper's in the middle of the image (a fifth of
     * each side in), so whatever the card carries inside does not count.
     */
    public static boolean FullScreenDetection_Detect(long matAddr, int detectType, int mode, String dir) {
        Map<String, Double> model = model(detectType, mode);
        Mat gray = gray(new CallerMat(matAddr));
        int w = gray.width();
        int h = gray.height();
        int sx = Math.max(1, w * 3 / 100);
        int sy = Math.max(1, h * 3 / 100);
        double paperGrey = paper(gray.submat(h / 5, h - h / 5, w / 5, w - w / 5));
        boolean filled = true;
        for (Rect strip : new Rect[]{new Rect(0, 0, w, sy), new Rect(0, h - sy, w, sy),
                new Rect(0, 0, sx, h), new Rect(w - sx, 0, sx, h)}) {
            if (Math.abs(Core.mean(gray.submat(strip)).val[0] - paperGrey) > model.get("FullScreenMaxEdgeDiff")) {
                filled = false;
            }
        }
        gray.release();
        return filled;
    }

    /**
     * True when the image shows a printed card rather than a blank surface: the standard
     * deviation of its grey reaches VerifyMinStdDev.
     */
    public static boolean CardVerification_Verify(long matAddr, int detectType, int mode, String dir) {
        Map<String, Double> model = model(detectType, mode);
        Mat gray = gray(new CallerMat(matAddr));
        double deviation = deviation(gray);
        gray.release();
        return deviation >= model.get("VerifyMinStdDev");
    }

    private static Mat gray(Mat mat) {
        Mat gray = new Mat();
        if (mat.channels() == 4) {
            Imgproc.cvtColor(mat, gray, Imgproc.COLOR_RGBA2GRAY);
        } else if (mat.channels() == 3) {
            Imgproc.cvtColor(mat, gray, Imgproc.COLOR_RGB2GRAY);
        } else {
            mat.copyTo(gray);
        }
        return gray;
    }

    /**
     * The brightness of a grey area's paper: its 90th percentile of grey, above the print.
     */
    private static int paper(Mat gray) {
        Mat area = gray.clone();
        byte[] pixels = new byte[(int) area.total()];
        area.get(0, 0, pixels);
        area.release();
        int[] histogram = new int[256];
        for (byte pixel : pixels) {
            histogram[pixel & 0xFF]++;
        }
        int level = -1;
        for (int count = 0; count < pixels.length * 0.9; ) {
            count += histogram[++level];
        }
        return level;
    }

    private static double deviation(Mat mat) {
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble deviation = new MatOfDouble();
        Core.meanStdDev(mat, mean, deviation);
        return deviation.toArray()[0];
    }

    /**
     * The loaded model of a detect type (and, for the ID card, its side), named as the core names
     * its file. The directory handed to some checks is not needed: the models are already loaded.
     */
    private static Map<String, Double> model(int detectType, int mode) {
        String name;
        switch (detectType) {
            case 1:
                name = mode == 1 ? "IDCardBackModel" : "IDCardFrontModel";
                break;
            case 2:
                name = "HealthInsuranceCardModel";
                break;
            case 4:
                name = "DrivingLicenseModel";
                break;
            case 5:
                name = "MotorVehicleLicenseModel";
                break;
            case 6:
                name = "CarVehicleLicenseModel";
                break;
            case 9:
                name = "ResidentCertificateModel";
                break;
            default:
                throw new IllegalArgumentException("no model for detect type " + detectType);
        }
        return models.get(name);
    }

    private static int[] readFormat(AssetManager assetManager, String path) {
        try (InputStream in = assetManager.open(path)) {
            Map<String, String> feature = readXml(in);
            return new int[]{Integer.parseInt(feature.get("LineCount")), Integer.parseInt(feature.get("LineLength"))};
        } catch (IOException e) {
            throw new IllegalStateException("feature " + path + " not found", e);
        }
    }

    /**
     * The text of each element under the root of an XML file.
     */
    private static Map<String, String> readXml(InputStream in) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            Map<String, String> values = new HashMap<>();
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    values.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent().trim());
                }
            }
            return values;
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IOException(e);
        }
    }

    /**
     * Finds the zone, reads it and answers {"Code", "CheckDigit", "MRZ", "MRZRegion": {x, y, w,
     * h}} with the region in the Mat's pixels. Code "0" means the zone's lines were read; "1" that
     * no zone was found or read, "2" that the format was not loaded. CheckDigit is false unless
     * the lines were read and every check digit holds, once the positions that can only hold a
     * digit are read as digits.
     */
    private static JSONObject recognizeMrz(Mat mat, int[] format) {
        JSONObject result = new JSONObject();
        try {
            result.put("Code", "2");
            result.put("CheckDigit", false);
            if (format == null) {
                return result;
            }
            result.put("Code", "1");
            Mat gray = gray(mat);
            Rect region = findZone(gray, format[0]);
            if (region == null) {
                gray.release();
                return result;
            }
            JSONObject mrzRegion = new JSONObject();
            mrzRegion.put("x", String.valueOf(region.x));
            mrzRegion.put("y", String.valueOf(region.y));
            mrzRegion.put("w", String.valueOf(region.width));
            mrzRegion.put("h", String.valueOf(region.height));
            result.put("MRZRegion", mrzRegion);
            String[] lines = readLines(gray, region, format);
            gray.release();
            if (lines == null) {
                return result;
            }
            boolean checkDigit;
            if (format[1] == 44) {
                lines[1] = asDigits(lines[1], 9, 10, 13, 20, 21, 28, 42, 44);
                checkDigit = checkPassport(lines[1]);
            } else {
                lines[0] = asDigits(lines[0], 14, 15);
                lines[1] = asDigits(lines[1], 0, 7, 8, 15, 29, 30);
                checkDigit = checkCard(lines[0], lines[1]);
            }
            result.put("Code", "0");
            result.put("MRZ", String.join("\n", lines));
            result.put("CheckDigit", checkDigit);
            return result;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The zone is the bottom lineCount text lines that each span more than half the image: dark
     * marks are found with a local threshold, joined into lines by a horizontal closing, and lines
     * are kept when they are at least 6 pixels high and 8 to 60 times as wide as high.
     */
    private static Rect findZone(Mat gray, int lineCount) {
        Mat marks = new Mat();
        Imgproc.adaptiveThreshold(gray, marks, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, 31, 15);
        Imgproc.morphologyEx(marks, marks, Imgproc.MORPH_CLOSE,
                Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(Math.max(3, gray.width() / 50), 1)));
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(marks, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        marks.release();
        List<Rect> lines = new ArrayList<>();
        for (MatOfPoint contour : contours) {
            Rect line = Imgproc.boundingRect(contour);
            double aspect = (double) line.width / line.height;
            if (line.width > gray.width() / 2 && line.height >= 6 && aspect >= 8 && aspect <= 60) {
                lines.add(line);
            }
        }
        if (lines.size() < lineCount) {
            return null;
        }
        lines.sort((a, b) -> Integer.compare(a.y, b.y));
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = 0, y1 = 0;
        for (Rect line : lines.subList(lines.size() - lineCount, lines.size())) {
            x0 = Math.min(x0, line.x);
            y0 = Math.min(y0, line.y);
            x1 = Math.max(x1, line.x + line.width);
            y1 = Math.max(y1, line.y + line.height);
        }
        return new Rect(x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * Hands the zone, with a margin and scaled to about 40 pixels a line, to tesseract and returns
     * the last lineCount lines of the format's length, or null. A line whose filler run was read
     * a character or two too short or long is brought to length in its longest run of '<'.
     */
    private static String[] readLines(Mat gray, Rect region, int[] format) {
        int margin = region.height / format[0] / 2;
        Rect padded = new Rect(Math.max(0, region.x - margin), Math.max(0, region.y - margin), 0, 0);
        padded.width = Math.min(gray.width(), region.x + region.width + margin) - padded.x;
        padded.height = Math.min(gray.height(), region.y + region.height + margin) - padded.y;
        Mat zone = new Mat();
        double scale = 40.0 * format[0] / region.height;
        Imgproc.resize(gray.submat(padded), zone, new Size(), scale, scale, Imgproc.INTER_CUBIC);
        MatOfByte png = new MatOfByte();
        Imgcodecs.imencode(".png", zone, png);
        zone.release();
        String text;
        try {
            text = TesseractOcr.read(png.toArray(), "--psm", "6", "-c", "tessedit_char_whitelist=" + MRZ_ALPHABET);
        } catch (IOException e) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.replaceAll("\\s", "");
            int missing = format[1] - line.length();
            int run = line.indexOf(longestRun(line));
            if (missing != 0 && Math.abs(missing) <= 2 && line.contains("<<")) {
                line = missing > 0
                        ? line.substring(0, run) + "<".repeat(missing) + line.substring(run)
                        : line.substring(0, run) + line.substring(run - missing);
            }
            if (line.length() == format[1]) {
                lines.add(line);
            }
        }
        if (lines.size() < format[0]) {
            return null;
        }
        return lines.subList(lines.size() - format[0], lines.size()).toArray(new String[0]);
    }

    /**
     * The line with the positions that can only hold a digit (check digits and dates; from-to
     * ranges, the end left out, given in pairs) read as digits: a letter that looks like a digit,
     * O, Q, D, I, Z, S, G or B, becomes that digit.
     */
    private static String asDigits(String line, int... ranges) {
        char[] characters = line.toCharArray();
        for (int range = 0; range < ranges.length; range += 2) {
            for (int i = ranges[range]; i < ranges[range + 1]; i++) {
                int lookalike = "OQDIZSGB".indexOf(characters[i]);
                if (lookalike >= 0) {
                    characters[i] = "00012568".charAt(lookalike);
                }
            }
        }
        return new String(characters);
    }

    private static String longestRun(String line) {
        String longest = "";
        for (String run = "<"; line.contains(run); run += "<") {
            longest = run;
        }
        return longest;
    }

    /**
     * ICAO 9303 check digit: character values 0-9 for digits, 10-35 for A-Z and 0 for '<',
     * weighted 7, 3, 1 in turn, summed, modulo 10.
     */
    private static int checkDigit(String field) {
        int sum = 0;
        for (int i = 0; i < field.length(); i++) {
            sum += value(field.charAt(i)) * new int[]{7, 3, 1}[i % 3];
        }
        return sum % 10;
    }

    private static int value(char c) {
        return c == '<' ? 0 : Character.isDigit(c) ? c - '0' : c - 'A' + 10;
    }

    private static boolean holds(String field, char digit) {
        return checkDigit(field) == value(digit);
    }

    /**
     * TD3 second line: document number, birth date, expiry date, personal number, composite.
     */
    private static boolean checkPassport(String line) {
        return holds(line.substring(0, 9), line.charAt(9))
                && holds(line.substring(13, 19), line.charAt(19))
                && holds(line.substring(21, 27), line.charAt(27))
                && holds(line.substring(28, 42), line.charAt(42))
                && holds(line.substring(0, 10) + line.substring(13, 20) + line.substring(21, 43), line.charAt(43));
    }

    /**
     * TD1 first two lines: document number, birth date, expiry date, composite.
     */
    private static boolean checkCard(String first, String second) {
        return holds(first.substring(5, 14), first.charAt(14))
                && holds(second.substring(0, 6), second.charAt(6))
                && holds(second.substring(8, 14), second.charAt(14))
                && holds(first.substring(5, 30) + second.substring(0, 7) + second.substring(8, 15)
                + second.substring(18, 29), second.charAt(29));
    }
}
