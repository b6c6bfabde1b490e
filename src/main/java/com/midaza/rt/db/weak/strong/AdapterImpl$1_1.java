package com.midaza.rt.db.weak.strong;

/* synthetic */ class AdapterImpl$1_1 {
}
