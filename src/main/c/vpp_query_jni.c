/* The native side of com.vp.vppquery.VppQuery: reads .vpp files laid out as src/main/resources/vpp_schema.sql. */
#include <jni.h>
#include <sqlite3.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_vp_vppquery_VppQuery_##name
#define DB(ptr) ((sqlite3 *) (intptr_t) (ptr))
#define DIAGRAM_COLUMNS "ID id, NAME name, DIAGRAM_TYPE diagramType, PARENT_MODEL_ID parentModelId, " \
    "PM_CREATE_DATE_TIME pmCreateDateTime, PM_LAST_MODIFIED pmLastModified"
#define MODEL_COLUMNS "SELECT ID id, NAME name, MODEL_TYPE modelType, PARENT_ID parentId"
#define DIAGRAM_MODELS " FROM MODEL_ELEMENT WHERE ID IN (SELECT MODEL_ELEMENT_ID FROM DIAGRAM_ELEMENT WHERE DIAGRAM_ID = ?)"
#define BE32(p) ((unsigned) (p)[0] << 24 | (p)[1] << 16 | (p)[2] << 8 | (p)[3])

static char last_error[1024];
static int debug;

static void fail(const char *format, const char *a, const char *b) {
    snprintf(last_error, sizeof last_error, format, a, b);
}

static void fail_id(JNIEnv *env, const char *format, jstring id) {
    const char *s = id ? (*env)->GetStringUTFChars(env, id, NULL) : "null";
    fail(format, s, NULL);
    if (id) (*env)->ReleaseStringUTFChars(env, id, s);
}

/** Prepares sql, binding args in order to its parameters; a null arg stays NULL. */
static sqlite3_stmt *query(JNIEnv *env, jlong ptr, const char *sql, jstring *args) {
    sqlite3_stmt *stmt = NULL;
    if (debug) fprintf(stderr, "vpp_query_jni: %s\n", sql);
    if (!ptr) {
        fail("the file is closed", NULL, NULL);
        return NULL;
    }
    if (sqlite3_prepare_v2(DB(ptr), sql, -1, &stmt, NULL) != SQLITE_OK) {
        fail("%s", sqlite3_errmsg(DB(ptr)), NULL);
        return NULL;
    }
    for (int i = 0; i < sqlite3_bind_parameter_count(stmt); i++) {
        if (!args[i]) continue;
        const char *s = (*env)->GetStringUTFChars(env, args[i], NULL);
        sqlite3_bind_text(stmt, i + 1, s, -1, SQLITE_TRANSIENT);
        (*env)->ReleaseStringUTFChars(env, args[i], s);
    }
    return stmt;
}

static jstring text(JNIEnv *env, sqlite3_stmt *stmt, int column) {
    const char *s = (const char *) sqlite3_column_text(stmt, column);
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static void set(JNIEnv *env, jobject obj, const char *field, const char *signature, jobject value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, signature), value);
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, cls);
}

/** A new cls whose fields are set from the current row, each column named after its field. */
static jobject fill(JNIEnv *env, sqlite3_stmt *stmt, jclass cls) {
    jobject obj = (*env)->AllocObject(env, cls);
    for (int i = 0; i < sqlite3_column_count(stmt); i++) {
        const char *name = sqlite3_column_name(stmt, i);
        int type = sqlite3_column_type(stmt, i);
        if (type == SQLITE_NULL) continue;
        if (type != SQLITE_INTEGER) {
            set(env, obj, name, "Ljava/lang/String;", text(env, stmt, i));
            continue;
        }
        jlong value = sqlite3_column_int64(stmt, i);
        jfieldID field = (*env)->GetFieldID(env, cls, name, "J");
        if (field) {
            (*env)->SetLongField(env, obj, field, value);
            continue;
        }
        (*env)->ExceptionClear(env);
        jclass boxed = (*env)->FindClass(env, "java/lang/Long");
        jmethodID valueOf = (*env)->GetStaticMethodID(env, boxed, "valueOf", "(J)Ljava/lang/Long;");
        set(env, obj, name, "Ljava/lang/Long;", (*env)->CallStaticObjectMethod(env, boxed, valueOf, value));
        (*env)->DeleteLocalRef(env, boxed);
    }
    return obj;
}

/** The rows of stmt as an array of className; with a ptr, each is a diagram (id in column 0) given its shapes. */
static jobjectArray rows(JNIEnv *env, sqlite3_stmt *stmt, const char *className, jlong ptr) {
    if (!stmt) return NULL;
    jclass cls = (*env)->FindClass(env, className);
    int n = 0;
    while (sqlite3_step(stmt) == SQLITE_ROW) n++;
    sqlite3_reset(stmt);
    jobjectArray array = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0; i < n && sqlite3_step(stmt) == SQLITE_ROW; i++) {
        jobject obj = fill(env, stmt, cls);
        if (ptr) {
            jstring id = text(env, stmt, 0);
            set(env, obj, "shapes", "[Lcom/vp/vppquery/Shape;", rows(env, query(env, ptr,
                "SELECT e.SHAPE_TYPE shapeType, e.MODEL_ELEMENT_ID modelElementId, m.NAME modelElementName, "
                "f.MODEL_ELEMENT_ID fromModelId, t.MODEL_ELEMENT_ID toModelId, fm.NAME fromShapeName, "
                "tm.NAME toShapeName, f.SHAPE_TYPE fromShapeType, t.SHAPE_TYPE toShapeType "
                "FROM DIAGRAM_ELEMENT e LEFT JOIN MODEL_ELEMENT m ON m.ID = e.MODEL_ELEMENT_ID "
                "LEFT JOIN DIAGRAM_ELEMENT f ON f.ID = e.FROM_ELEMENT_ID LEFT JOIN MODEL_ELEMENT fm ON fm.ID = f.MODEL_ELEMENT_ID "
                "LEFT JOIN DIAGRAM_ELEMENT t ON t.ID = e.TO_ELEMENT_ID LEFT JOIN MODEL_ELEMENT tm ON tm.ID = t.MODEL_ELEMENT_ID "
                "WHERE e.DIAGRAM_ID = ?", &id), "com/vp/vppquery/Shape", 0));
            (*env)->DeleteLocalRef(env, id);
        }
        (*env)->SetObjectArrayElement(env, array, i, obj);
        (*env)->DeleteLocalRef(env, obj);
    }
    sqlite3_finalize(stmt);
    return array;
}

static jobject first(JNIEnv *env, jobjectArray array) {
    return array && (*env)->GetArrayLength(env, array) ? (*env)->GetObjectArrayElement(env, array, 0) : NULL;
}

/** A HashMap of column 0 to column 1, as strings, of the rows of sql. */
static jobject counts(JNIEnv *env, jlong ptr, const char *sql) {
    sqlite3_stmt *stmt = query(env, ptr, sql, NULL);
    jclass cls = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, cls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    while (stmt && sqlite3_step(stmt) == SQLITE_ROW) {
        jstring key = text(env, stmt, 0), count = text(env, stmt, 1);
        (*env)->CallObjectMethod(env, map, put, key, count);
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, count);
    }
    sqlite3_finalize(stmt);
    return map;
}

FN(jbyteArray, getDiagramPreview)(JNIEnv *env, jclass c, jlong ptr, jstring id) {
    sqlite3_stmt *stmt = query(env, ptr, "SELECT p.PNG FROM DIAGRAM d JOIN DIAGRAM_PREVIEW p "
        "ON p.ID = d.DIAGRAM_PREVIEW_ID WHERE d.ID = ? AND p.PNG IS NOT NULL", &id);
    jbyteArray png = NULL;
    if (stmt && sqlite3_step(stmt) == SQLITE_ROW) {
        const void *bytes = sqlite3_column_blob(stmt, 0);
        int n = sqlite3_column_bytes(stmt, 0);
        png = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, png, 0, n, bytes);
    } else if (stmt) {
        fail_id(env, "diagram %s has no preview", id);
    }
    sqlite3_finalize(stmt);
    return png;
}

FN(jlong, open)(JNIEnv *env, jclass c, jstring path) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    sqlite3 *db = NULL;
    sqlite3_stmt *stmt = sqlite3_open_v2(file, &db, SQLITE_OPEN_READONLY, NULL) != SQLITE_OK ? NULL
        : query(env, (jlong) (intptr_t) db, "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name IN "
            "('PROJECT', 'MODEL_ELEMENT', 'DIAGRAM', 'DIAGRAM_ELEMENT', 'DIAGRAM_PREVIEW')", NULL);
    int tables = stmt && sqlite3_step(stmt) == SQLITE_ROW ? sqlite3_column_int(stmt, 0) : -1;
    if (tables != 5) {
        fail("cannot open %s: %s", file, tables < 0 ? sqlite3_errmsg(db) : "not a .vpp file, its tables are missing");
    }
    sqlite3_finalize(stmt);
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (tables == 5) return (jlong) (intptr_t) db;
    sqlite3_close(db);
    return 0;
}

FN(void, close)(JNIEnv *env, jclass c, jlong ptr) {
    sqlite3_close(DB(ptr));
}

FN(jstring, getLastErrorNative)(JNIEnv *env, jclass c) {
    return last_error[0] ? (*env)->NewStringUTF(env, last_error) : NULL;
}

FN(void, setDebug)(JNIEnv *env, jclass c, jboolean enabled) {
    debug = enabled;
}

FN(jobject, getProjectInfo)(JNIEnv *env, jclass c, jlong ptr) {
    jobject info = first(env, rows(env, query(env, ptr, "SELECT NAME name, VERSION version, PATCH patch, BUILD build "
        "FROM PROJECT LIMIT 1", NULL), "com/vp/vppquery/ProjectInfo", 0));
    if (!info) return NULL;
    set(env, info, "diagramCounts", "Ljava/util/Map;",
        counts(env, ptr, "SELECT DIAGRAM_TYPE, count(*) FROM DIAGRAM GROUP BY DIAGRAM_TYPE"));
    set(env, info, "modelCounts", "Ljava/util/Map;",
        counts(env, ptr, "SELECT MODEL_TYPE, count(*) FROM MODEL_ELEMENT GROUP BY MODEL_TYPE"));
    return info;
}

FN(jobjectArray, listDiagrams)(JNIEnv *env, jclass c, jlong ptr, jstring namePattern, jstring typePattern) {
    return rows(env, query(env, ptr, "SELECT " DIAGRAM_COLUMNS ", DIAGRAM_PREVIEW_ID diagramPreviewId FROM DIAGRAM "
        "WHERE (?1 IS NULL OR NAME LIKE ?1) AND (?2 IS NULL OR DIAGRAM_TYPE LIKE ?2) ORDER BY NAME",
        (jstring[]) {namePattern, typePattern}), "com/vp/vppquery/Diagram", ptr);
}

FN(jobject, getDiagram)(JNIEnv *env, jclass c, jlong ptr, jstring id, jbyte withShapes) {
    jobjectArray found = rows(env, query(env, ptr, "SELECT " DIAGRAM_COLUMNS " FROM DIAGRAM WHERE ID = ?", &id),
        "com/vp/vppquery/DiagramDetail", withShapes ? ptr : 0);
    jobject diagram = first(env, found);
    if (found && !diagram) fail_id(env, "no diagram has id %s", id);
    return diagram;
}

FN(jstring, getDiagramPreviewSvg)(JNIEnv *env, jclass c, jlong ptr, jstring id) {
    static const char base64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    jbyteArray png = Java_com_vp_vppquery_VppQuery_getDiagramPreview(env, c, ptr, id);
    if (!png) return NULL;
    int n = (*env)->GetArrayLength(env, png);
    unsigned char *d = (unsigned char *) (*env)->GetByteArrayElements(env, png, NULL);
    unsigned width = n >= 24 ? BE32(d + 16) : 0, height = n >= 24 ? BE32(d + 20) : 0;
    char *svg = malloc(n / 3 * 4 + 256), *out = svg;
    out += sprintf(out, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%u\" height=\"%u\"><image width=\"%u\" "
        "height=\"%u\" href=\"data:image/png;base64,", width, height, width, height);
    for (int i = 0; i < n; i += 3) {
        unsigned v = d[i] << 16 | (i + 1 < n ? d[i + 1] << 8 : 0) | (i + 2 < n ? d[i + 2] : 0);
        *out++ = base64[v >> 18];
        *out++ = base64[v >> 12 & 63];
        *out++ = i + 1 < n ? base64[v >> 6 & 63] : '=';
        *out++ = i + 2 < n ? base64[v & 63] : '=';
    }
    sprintf(out, "\"/></svg>");
    (*env)->ReleaseByteArrayElements(env, png, (jbyte *) d, JNI_ABORT);
    jstring result = (*env)->NewStringUTF(env, svg);
    free(svg);
    return result;
}

FN(jobjectArray, listModels)(JNIEnv *env, jclass c, jlong ptr, jstring namePattern, jstring typePattern,
        jstring parentId) {
    return rows(env, query(env, ptr, MODEL_COLUMNS " FROM MODEL_ELEMENT WHERE (?1 IS NULL OR NAME LIKE ?1) "
        "AND (?2 IS NULL OR MODEL_TYPE LIKE ?2) AND (?3 IS NULL OR PARENT_ID = ?3) ORDER BY NAME",
        (jstring[]) {namePattern, typePattern, parentId}), "com/vp/vppquery/ModelElement", 0);
}

FN(jobjectArray, getModelsByIds)(JNIEnv *env, jclass c, jlong ptr, jobjectArray ids) {
    int n = ids ? (*env)->GetArrayLength(env, ids) : 0;
    jstring *args = malloc((n + 1) * sizeof *args);
    char *sql = malloc(2 * n + 200), *out = sql;
    out += sprintf(out, MODEL_COLUMNS ", DEFINITION definition FROM MODEL_ELEMENT WHERE ID IN (");
    for (int i = 0; i < n; i++) {
        args[i] = (*env)->GetObjectArrayElement(env, ids, i);
        out += sprintf(out, i ? ",?" : "?");
    }
    sprintf(out, ")");
    jobjectArray models = rows(env, query(env, ptr, sql, args), "com/vp/vppquery/ModelDetail", 0);
    for (int i = 0; i < n; i++) (*env)->DeleteLocalRef(env, args[i]);
    free(args);
    free(sql);
    return models;
}

FN(jobjectArray, getModelsByDiagram)(JNIEnv *env, jclass c, jlong ptr, jstring diagramId) {
    return rows(env, query(env, ptr, MODEL_COLUMNS ", DEFINITION definition" DIAGRAM_MODELS, &diagramId),
        "com/vp/vppquery/ModelDetail", 0);
}

FN(jstring, getModelsByDiagramJson)(JNIEnv *env, jclass c, jlong ptr, jstring diagramId) {
    sqlite3_stmt *stmt = query(env, ptr, "SELECT json_group_array(json_object('id', ID, 'name', NAME, "
        "'modelType', MODEL_TYPE, 'parentId', PARENT_ID, 'definition', DEFINITION))" DIAGRAM_MODELS, &diagramId);
    jstring json = stmt && sqlite3_step(stmt) == SQLITE_ROW ? text(env, stmt, 0) : NULL;
    sqlite3_finalize(stmt);
    return json;
}
