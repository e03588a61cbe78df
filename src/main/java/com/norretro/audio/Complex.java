/*
 * Complex number with float parts whose add, subtract and multiply each return a new instance,
 * leaving both operands unchanged.
 */
package com.norretro.audio;

public class Complex {
    //复数的实部和虚部
    float real;
    float img;
    //构造函数
    public Complex(float r, float i){
        real = r;
        img = i;
    }
    //复数的加法
    Complex plus(Complex a){
        return new Complex(real+a.real,img+a.img);
    }
    //复数的减法
    Complex sub(Complex a){
        return new Complex(real-a.real,img-a.img);
    }
    //复数的乘法 (a+bi)*(c+di)=(ac-bd)+(bc+ad)i
    Complex multiple(Complex a){
        return new Complex(real*a.real-img*a.img,real*a.img+img*a.real);
    }
}
