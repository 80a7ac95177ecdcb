Polisen;;https://polisen.se/
Krisinformation;;https://www.krisinformation.se/
Brottsförebyggande rådet;;https://bra.se/
