[playlist]
File1=tone_e.wav
Title1=Tone E5
Length1=1
File2=tone_c.wav
Title2=Tone C5
Length2=1
NumberOfEntries=2
Version=2
