package com.norretro.audio;

public class FftCaculate {
    static  float Pi = (float) Math.PI;
    /**
     * In-place radix-2 FFT. x.length must be a power of two and at least 4, and x is reordered and
     * overwritten. Returns squared magnitudes for bins 0..N/2 plus their sum in the last slot; for
     * example, N=8 gives 6 floats.
     */
    public float[] fft(Complex[] x){
        //代表x是一个2的幂数的序列变换而来的复数列表
        int N = x.length;
        int[] bitrev = new int[N];
        //这个循环是在求倒位数
        for(int i = 0; i < N/2; i += 2) {
            bitrev[i] = bitreverse(i,N);
            bitrev[i+1] = bitrev[i] + N/2; //i+1  是 i 的奇数形式
            bitrev[i+N/2] = bitrev[i]+1;//i+N/2是i的偶数形式
            bitrev[i + N/2 + 1] = bitrev[i] + N/2 + 1;//i + N/2 + 1是i的奇数形式
            //根据上面的公式可以证明，对于0-N-1的偶数，奇偶的倒位数只差N/2,很有规律性，可以减少循环次数
        }
        //进行倒位序的变换
        for(int i = 0; i < N; i++){
            if(i<bitrev[i]){
                Complex c = x[i];
                x[i] = x[bitrev[i]];
                x[bitrev[i]] = c;
            }
        }
        /*
        程序实现的是这个伪代码
        for i in 0 .. n - 1
            if i < rev(i) swap a[i] with a[rev(i)]
        注意循环仅仅处理那些下标 i 满足 i < rev[i] 的.如果在一个循环中翻转i和rev[i]的话，
        就会翻转第二次来交换它们使其归位。相似的，如果采用如 i ≤ rev[i] 的标准那么就会使所有的交换都两次归位。
        当然，我们也可以通过 i = rev[i] 来检查直接略过对称点。
        */
        int count = 0;
        int n = N;//求出N的log2，填入count里
        while(n > 1)
        {
            n >>= 1;
            count++;
        }
        for(int s=1; s<=count; s++)
        {
            int m = 1 << s;//m代表蝴蝶运算中的第s层蝶形的长度，m的可取值：2，4...2^count
            // The twiddle uses +sin, the e^(+i2π/m) convention; the returned magnitudes do not
            // depend on the sign.
            Complex wm = new Complex((float)(Math.cos(Pi*2/m)),(float) (Math.sin(Pi*2/m)));
            //wm 用于圈子内的第二个式子，每次循环都更新
            for(int k=0; k<N; k+=m)
            {
                Complex w = new Complex(1,0);//w=1+0i
                //每个组开始时蝶形参数重置为1
                // w 和wm分别对应着大圈子和小圈子
                for(int j=0; j<m/2; j++)
                {
                    //这个循环进行蝶形运算
                    Complex t=w.multiple( x[k+j+m/2]);
                    Complex u=x[k+j];
                    x[k+j]=u.plus(t);
                    x[k+j+m/2]=u.sub(t);
                    w=w.multiple(wm);
                }
            }
        }
        // N/2+1 bins plus one slot for their total.
        float[] a = new float[x.length/2+1+1];
        float result=0;
        for (int i=0;i<a.length-1;i++)
        {
             a[i]=((float)Math.pow(x[i].real,2)+(float)Math.pow(x[i].img,2));
             result=a[i]+result;
        }
        a[a.length-1]=result;
        return a;
    }
    //求a在log2(_dims)位二进制下的倒位数
    int bitreverse(int a,int _dims)
    {
        //先求出N的代表指数
        int c = (int)(Math.log(_dims) / Math.log(2));
        int result= 0;
        for (int i = 0; i < c; i++){
            if ((a&(1 << i)) > 0)
                result+= 1 << (c - i - 1);
        }
        return result;
    }
}
