/*
 * Plain holder: the constructor fills three fields and allocates a 256-slot array whose slots all
 * start null.
 */
package com.syvivia.mobile.android.mtlib;

class k_2 {
	int e;
	int f;
	j_2[] d;
	int b;
	int a;
	i_2 c;
    public k_2(int b, int a, i_2 c)
    {
        this.d = new j_2[256];
        this.b = b;
        this.a = a;
        this.c = c;
    }
}
